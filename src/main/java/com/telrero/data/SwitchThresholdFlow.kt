/*
 * Exposes the switch threshold as a cold Int flow. Every collect call runs its own upstream
 * collection through a new SwitchThresholdCollector.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SwitchThresholdFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(SwitchThresholdCollector(collector))
    }
}
