/*
 * Each collect call wraps its collector in ReopenWindowSecondsCollector and collects upstream, so
 * every preference snapshot becomes one seconds value.
 */
package com.telrero.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Flow<Int>: reopen grace window (seconds). */
class ReopenWindowSecondsFlow(
    private val upstream: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ReopenWindowSecondsCollector(collector))
    }
}
