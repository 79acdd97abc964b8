package com.telrero.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Flow<Int>：Bounce 閾値（秒）。 */
class BounceThresholdSecondsFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {
    /**
     * Each collect runs upstream afresh and emits once per Preferences value, duplicates included.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(BounceThresholdSecondsCollector(collector))
    }
}
