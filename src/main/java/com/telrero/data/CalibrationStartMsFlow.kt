/*
 * Reads the calibration start time in milliseconds from each preferences snapshot of the source
 * flow, so each collection re-collects the source.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CalibrationStartMsFlow(
    private val source: Flow<Preferences>,
    private val preferences: AppPreferences,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // One value is emitted per upstream snapshot, even when it repeats the last, because
        // nothing here drops duplicates.
        source.collect { prefs ->
            val v = prefs[AppPreferences.KEY_CALIBRATION_START_MS]
            // Without a stored value, use the sticky copy instead.
            collector.emit(v ?: preferences.stickyLong("calibration_start_ms", 0L))
        }
    }
}
