/*
 * Removes the active preset id, name and reason entries together from the mutable preferences.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun clearActivePresetPrefs(prefs: MutablePreferences) {
    prefs.remove(AppPreferences.KEY_ACTIVE_PRESET_ID)
    prefs.remove(AppPreferences.KEY_ACTIVE_PRESET_NAME)
    prefs.remove(AppPreferences.KEY_ACTIVE_PRESET_REASON)
}
