/*
 * Presents a preferences flow as a flow of calibration target sets.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CalibrationTargetsFlow(private val flow: Flow<Preferences>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        // Each collect call starts a fresh collection of the wrapped flow, decoded through
        // CalibrationTargetsCollector.
        flow.collect(CalibrationTargetsCollector(collector))
    }
}
