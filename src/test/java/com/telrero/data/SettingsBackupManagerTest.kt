/*
 * Round-trips settings and presets through a backup file. exportSettingsToUri writes the file, the
 * values and presets are then changed, and SettingsBackupManager.import restores them from the
 * file text. Input that is not JSON, or that declares a newer schema, is refused, and the stored
 * goal stays unchanged.
 */
package com.telrero.data

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.telrero.data.db.freshDatabase
import com.telrero.ui.screens.exportSettingsToUri
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsBackupManagerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var prefs: AppPreferences
    private val preset = ConfigDefaults.QUICK_STRICT.copy(id = "p1", name = "Night", mode = AppMode.OUTDOOR, scheduleDaysMask = 0b0011111)

    @Before
    fun setUp() = runBlocking {
        // Clears the shared DataStore so values from other tests do not leak in.
        context.dataStore.edit { it.clear() }
        prefs = AppPreferences(context)
    }

    @Test
    fun exportedFileRestoresSettingsAndPresets() = runBlocking {
        val dao = freshDatabase(context).presetDao()
        prefs.setAdaptiveGoalMinutes(75)
        prefs.setWhitelist(setOf("a.b"))
        dao.upsert(preset)
        val file = File(context.filesDir, "backup.json")
        exportSettingsToUri(context, prefs, Uri.fromFile(file))

        prefs.setAdaptiveGoalMinutes(30)
        prefs.setWhitelist(emptySet())
        // Changes p1 and adds p2. The import must restore the first and keep the second.
        dao.upsert(preset.copy(name = "Changed", reopenCount = 9))
        dao.upsert(preset.copy(id = "p2"))

        val result = SettingsBackupManager.import(context, prefs, file.readText())
        // Only p1 was in the file, so one preset is counted.
        assertEquals(1, result.presetsImported)
        assertEquals(75, prefs.adaptiveGoalMinutes.first())
        assertEquals(setOf("a.b"), prefs.whitelist.first())
        assertEquals(preset, dao.getById("p1"))
        // Presets that are not in the backup stay.
        assertEquals(2, dao.getAllOnce().size)
    }

    @Test
    fun fileThatIsNotABackupOrIsNewerIsRefused() = runBlocking {
        prefs.setAdaptiveGoalMinutes(75)
        assertThrows(JSONException::class.java) {
            // CSV text fails to parse as JSON.
            runBlocking { SettingsBackupManager.import(context, prefs, "name,value\ngoal,30") }
        }
        val newer = assertThrows(SettingsBackupManager.UnsupportedSchemaException::class.java) {
            runBlocking {
                SettingsBackupManager.import(context, prefs, """{"schemaVersion":3,"preferences":{"adaptive_goal_minutes":{"type":"int","value":30}}}""")
            }
        }
        // The exception carries the version found in the file. The goal stays 75 although the
        // refused file held 30.
        assertEquals(3, newer.fileSchemaVersion)
        assertEquals(75, prefs.adaptiveGoalMinutes.first())
    }
}
