package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Unlike starting, stopping writes nothing to the mirror.
 */
internal class AppPreferencesStopCalibration2 : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(p1: MutablePreferences) {
    // Keep the last start timestamp visible; just flip the flag.
    p1[AppPreferences.KEY_CALIBRATION_ENABLED] = false
  }
}
