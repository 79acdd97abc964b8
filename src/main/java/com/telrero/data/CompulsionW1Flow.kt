/*
 * Exposes W1 as a Float flow: collecting it collects upstream through CompulsionW1Collector, one
 * value per snapshot.
 */
package com.telrero.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Flow<Float>: compulsion W1. */
class CompulsionW1Flow(
    private val upstream: Flow<Preferences>
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(CompulsionW1Collector(collector))
    }
}
