package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal class AppPreferencesStartCalibration2(
  private val startMs: Long,
  private val owner: AppPreferences,
) : suspend (MutablePreferences) -> Unit {
  override suspend fun invoke(p1: MutablePreferences) {
    // Keep an existing start timestamp; only a missing or zero one is replaced.
    val existingStart: Long? = p1[AppPreferences.KEY_CALIBRATION_START_MS]

    val effective: Long = if (existingStart == null || existingStart == 0L) startMs else existingStart
    p1.set(AppPreferences.KEY_CALIBRATION_START_MS, effective)
    // Enabling happens even when an older start is kept, so restarting resumes the same timing.
    p1.set(AppPreferences.KEY_CALIBRATION_ENABLED, true)
    // Mirrors the effective start, not startMs, so both stores agree.
    owner.mirror("calibration_start_ms", effective)
  }
}
