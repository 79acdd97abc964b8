/*
 * Exposes the calibration-enabled flag as a Flow<Boolean> built on top of a Preferences flow.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class CalibrationEnabledFlow(
    private val source: Flow<Preferences>,
    private val preferences: AppPreferences
) : Flow<Boolean> {
    /**
     * Each collect call starts its own collection of source, wrapped in a fresh mapping collector.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        source.collect(CalibrationEnabledCollector(collector, preferences))
    }
}
