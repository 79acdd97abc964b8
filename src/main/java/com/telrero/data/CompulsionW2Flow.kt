/*
 * Exposes W2 as a Float flow: collecting it collects upstream through CompulsionW2Collector, one
 * value per snapshot.
 */
package com.telrero.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Flow<Float>: compulsion W2. */
class CompulsionW2Flow(
    private val upstream: Flow<Preferences>
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(CompulsionW2Collector(collector))
    }
}
