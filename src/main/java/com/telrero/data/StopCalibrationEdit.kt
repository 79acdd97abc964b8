package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Unlike starting, stopping writes nothing to the mirror.
 */
internal class StopCalibrationEdit : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(prefs: MutablePreferences) {
    // Keep the last start timestamp visible; just flip the flag.
    prefs[AppPreferences.KEY_CALIBRATION_ENABLED] = false
  }
}
