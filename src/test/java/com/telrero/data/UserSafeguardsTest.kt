package com.telrero.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserSafeguardsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var prefs: AppPreferences

    @Before
    fun setUp() = runBlocking {
        context.dataStore.edit { it.clear() }
        prefs = AppPreferences(context)
    }

    @Test
    fun pinStoredThroughSetPinHashVerifiesOnlyTheRightPin() = runBlocking {
        val (hash, salt) = PinManager.hashPin("4821")
        prefs.setPinHash(hash, salt)

        val storedHash = prefs.pinHash.first()!!
        val storedSalt = prefs.pinSalt.first()!!
        assertTrue(PinManager.verifyPin("4821", storedHash, storedSalt))
        assertFalse(PinManager.verifyPin("4822", storedHash, storedSalt))
        // A fresh salt each time: the same PIN hashes differently.
        assertFalse(PinManager.hashPin("4821").first == hash)
    }

    @Test
    fun whitelistStartsFromTheDefaultAndFollowsAddAndRemove() = runBlocking {
        val manager = WhitelistManager(context, prefs)
        val defaultApp = AppPreferences.DEFAULT_WHITELIST.first()
        assertTrue(manager.isWhitelisted(defaultApp))
        assertFalse(manager.isWhitelisted("com.example.reader"))

        manager.addToWhitelist("com.example.reader")
        assertTrue(manager.isWhitelisted("com.example.reader"))
        assertTrue(manager.isWhitelisted(defaultApp))

        manager.removeFromWhitelist(defaultApp)
        assertFalse(manager.isWhitelisted(defaultApp))
        assertEquals(setOf("com.example.reader") + AppPreferences.DEFAULT_WHITELIST - defaultApp,
            manager.whitelistedPackages.first())
    }
}
