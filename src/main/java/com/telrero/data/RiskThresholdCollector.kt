/*
 * Turns each Preferences snapshot into the risk threshold Float for a downstream collector.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RiskThresholdCollector(
    private val downstream: FlowCollector<Float>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key emits 0.7f.
        downstream.emit(value[AppPreferences.KEY_RISK_THRESHOLD] ?: 0.7f)
    }
}
