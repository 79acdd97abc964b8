package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

/** Toggles whether calibration is enabled. */
fun setCalibrationEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.KEY_CALIBRATION_ENABLED] = enabled
}
