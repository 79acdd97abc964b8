/*
 * Presents a Preferences flow as a Float flow; each collect subscribes upstream once and resolves
 * values through RiskThresholdCollector.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RiskThresholdFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(RiskThresholdCollector(collector))
    }
}
