/*
 * Stores an adaptive evaluation's new limit and result, stamping the evaluation time from the
 * system clock at write.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun recordAdaptiveEvaluationPrefs(
    prefs: MutablePreferences,
    newLimitMinutes: Int,
    result: String
) {
    prefs[AppPreferences.KEY_ADAPTIVE_CURRENT_LIMIT] = newLimitMinutes
    prefs[AppPreferences.KEY_ADAPTIVE_LAST_EVAL_MS] = System.currentTimeMillis()
    prefs[AppPreferences.KEY_ADAPTIVE_LAST_RESULT] = result
}
