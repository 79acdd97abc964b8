/*
 * Preferences edit step that writes the verbose logging flag as given and overwrites any earlier
 * value.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetVerboseLogsEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[AppPreferences.KEY_VERBOSE_LOGS] = enabled
    }
}
