/*
 * Preferences edit step that replaces the whole stored whitelist with the given package set. An
 * empty set is stored rather than removed.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetWhitelistEdit(private val packages: Set<String>) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[AppPreferences.KEY_WHITELIST] = packages
    }
}
