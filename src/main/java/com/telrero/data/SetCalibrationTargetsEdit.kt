package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Set iteration order decides stored order, e.g. {"a","b"} gives "a,b".
 */
fun setCalibrationTargetsEdit(targets: Set<String>): suspend (MutablePreferences) -> Unit = { prefs ->
    // Stored as a single comma-separated string.
    prefs[AppPreferences.KEY_CALIBRATION_TARGETS] = targets.joinToString(",")
}
