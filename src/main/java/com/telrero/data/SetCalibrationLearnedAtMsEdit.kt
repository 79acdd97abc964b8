package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

/** Records the calibration learned-at timestamp in milliseconds. */
fun setCalibrationLearnedAtMsEdit(ms: Long): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.KEY_CALIBRATION_LEARNED_AT_MS] = ms
}
