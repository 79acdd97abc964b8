package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * If calibration is enabled and started, sets the "applied" marker
 * to the current calibStart when it is still absent,
 * then marks the v1.8 migration as done.
 */
internal suspend fun migrateCalibrationPrefs(
    prefs: MutablePreferences,
    calibEnabled: Boolean,
    calibStart: Long
) {
    if (calibEnabled && calibStart > 0L) {
        val existing = prefs[AppPreferences.KEY_STRICT_APPLIED_FOR_START_MS] ?: 0L
        // A non-zero marker is kept, so running this again never overwrites it.
        if (existing == 0L) {
            prefs[AppPreferences.KEY_STRICT_APPLIED_FOR_START_MS] = calibStart
        }
    }
    // Set even when calibration is off or not started, so the migration counts as done.
    prefs[AppPreferences.KEY_V18_MIGRATED] = true
}
