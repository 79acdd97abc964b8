package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Reset + re-enable calibration, and mark the calibration choice as made.
 */
internal suspend fun resetCalibrationForRestartPrefs(prefs: MutablePreferences) {
    // A zero start means calibration is not started; the v1.8 migration skips starts that are not
    // positive.
    prefs[AppPreferences.KEY_CALIBRATION_START_MS] = 0L
    prefs[AppPreferences.KEY_CALIBRATION_LEARNED_AT_MS] = 0L
    prefs[AppPreferences.KEY_CALIBRATION_ENABLED] = true
    prefs[AppPreferences.KEY_CALIBRATION_CHOICE_MADE] = true
}
