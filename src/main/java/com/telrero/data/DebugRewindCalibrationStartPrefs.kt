/*
 * Overwrites the calibration start time with the given ms value, without any validation.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun debugRewindCalibrationStartPrefs(prefs: MutablePreferences, ms: Long) {
    prefs[AppPreferences.KEY_CALIBRATION_START_MS] = ms
}
