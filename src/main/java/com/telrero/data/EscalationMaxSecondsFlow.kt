/*
 * Exposes the escalation maximum from a stream of preference snapshots as an Int stream, emitting
 * one value per snapshot.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EscalationMaxSecondsFlow(
    private val flow: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(EscalationMaxSecondsFlowCollector(collector))
    }
}
