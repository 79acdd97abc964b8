/*
 * Turns the adaptive program off by writing zero, false or an empty string to its six adaptive
 * keys, rather than removing them.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun resetAdaptiveProgramPrefs(prefs: MutablePreferences) {
    prefs[AppPreferences.KEY_ADAPTIVE_ENABLED] = false
    prefs[AppPreferences.KEY_ADAPTIVE_BASELINE_MINUTES] = 0
    prefs[AppPreferences.KEY_ADAPTIVE_CURRENT_LIMIT] = 0
    prefs[AppPreferences.KEY_ADAPTIVE_STARTED_MS] = 0L
    prefs[AppPreferences.KEY_ADAPTIVE_LAST_EVAL_MS] = 0L
    prefs[AppPreferences.KEY_ADAPTIVE_LAST_RESULT] = ""
}
