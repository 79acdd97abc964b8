/*
 * Sets the calibration-choice flag to true; repeated calls leave it true.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun markCalibrationChoiceSeenPrefs(prefs: MutablePreferences) {
    prefs[AppPreferences.KEY_CALIBRATION_CHOICE_MADE] = true
}
