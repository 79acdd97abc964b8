/*
 * Stores the active preset's id, name and reason as a group, so all three change within one
 * preferences edit.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setActivePreset(prefs: MutablePreferences, id: String, name: String, reason: String) {
        prefs[AppPreferences.KEY_ACTIVE_PRESET_ID] = id
        prefs[AppPreferences.KEY_ACTIVE_PRESET_NAME] = name
        prefs[AppPreferences.KEY_ACTIVE_PRESET_REASON] = reason
    }
