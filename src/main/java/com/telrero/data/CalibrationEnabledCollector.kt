/*
 * Turns each DataStore Preferences snapshot into the calibration-enabled flag and passes it to the
 * wrapped downstream collector.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences

class CalibrationEnabledCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val preferences: AppPreferences
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The stored key wins; only when it is absent is stickyBool consulted, here with true as
        // its default.
        collector.emit(value[AppPreferences.KEY_CALIBRATION_ENABLED] ?: preferences.stickyBool("calibration_enabled", true))
    }
}
