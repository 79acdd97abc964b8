/*
 * Turns each preferences snapshot into the escalation maximum and emits 0 when the key is absent
 * from the snapshot.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class EscalationMaxSecondsFlowCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppPreferences.KEY_ESCALATION_MAX_SECONDS] ?: 0)
    }
}
