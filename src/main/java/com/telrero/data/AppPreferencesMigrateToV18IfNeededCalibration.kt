package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Si la calibration est active et démarrée, initialise le marqueur
 * "appliqué" avec le calibStart courant quand il est encore absent,
 * puis marque la migration v1.8 comme faite.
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
