/*
 * Returns an edit lambda that stores the enabled flag and always sets KEY_CALIBRATION_CHOICE_MADE
 * to true, whether calibration was turned on or off.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setCalibrationChoiceEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.KEY_CALIBRATION_ENABLED] = enabled
    prefs[AppPreferences.KEY_CALIBRATION_CHOICE_MADE] = true
    // Turning calibration off also clears its start time.
    if (!enabled) {
        prefs[AppPreferences.KEY_CALIBRATION_START_MS] = 0L
    }
}
