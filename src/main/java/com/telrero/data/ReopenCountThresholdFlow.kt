/*
 * Exposes the reopen count threshold as a non-null Int Flow, collecting the source anew through a
 * ReopenCountThresholdCollector per collect call.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ReopenCountThresholdFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(ReopenCountThresholdCollector(collector))
    }
}
