/*
 * Builds a DataStore edit that enables calibration, stores its start time and passes the stored
 * time to the owner's mirror call.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal class StartCalibrationEdit(
  private val startMs: Long,
  private val owner: AppPreferences,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(prefs: MutablePreferences) {
    // Keep an existing start timestamp; only a missing or zero one is replaced.
    val existingStart: Long? = prefs[AppPreferences.KEY_CALIBRATION_START_MS]

    // For example, a stored 0 with startMs 5000 gives 5000, while a stored 1200 stays 1200.
    val effective: Long = if (existingStart == null || existingStart == 0L) startMs else existingStart
    prefs[AppPreferences.KEY_CALIBRATION_START_MS] = effective
    prefs[AppPreferences.KEY_CALIBRATION_ENABLED] = true
    owner.mirror("calibration_start_ms", effective)
  }
}
