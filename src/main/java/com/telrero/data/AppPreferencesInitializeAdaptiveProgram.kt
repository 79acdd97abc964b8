/*
 * Seeds the adaptive program's stored state with the baseline, the starting limit, and the start
 * and evaluation times.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Loads the starting values of the adaptive program.
 */
internal suspend fun initializeAdaptiveProgramPrefs(
    prefs: MutablePreferences,
    baselineMinutes: Int,
    startingLimitMinutes: Int,
    now: Long
) {
    prefs[AppPreferences.KEY_ADAPTIVE_BASELINE_MINUTES] = baselineMinutes
    prefs[AppPreferences.KEY_ADAPTIVE_CURRENT_LIMIT] = startingLimitMinutes
    prefs[AppPreferences.KEY_ADAPTIVE_STARTED_MS] = now
    // Both timestamps take the same now, so the stored last evaluation begins equal to the start
    // time.
    prefs[AppPreferences.KEY_ADAPTIVE_LAST_EVAL_MS] = now
    prefs[AppPreferences.KEY_ADAPTIVE_LAST_RESULT] = "STARTED"
}
