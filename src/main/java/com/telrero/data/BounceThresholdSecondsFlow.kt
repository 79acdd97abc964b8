/*
 * Maps each upstream preference snapshot to one Int by collecting upstream through a fresh
 * BounceThresholdSecondsCollector for each downstream collector.
 */
package com.telrero.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Flow<Int>: bounce threshold (seconds). */
class BounceThresholdSecondsFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Snapshots whose threshold is unchanged still emit again, because nothing here removes
        // repeats.
        upstream.collect(BounceThresholdSecondsCollector(collector))
    }
}
