package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Individual disable flags per trigger type.
 * Default false (= enabled). Users must explicitly disable to change.
 */
class DisableTriggerSessionFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Every upstream Preferences snapshot is mapped to exactly one Boolean, with no filtering
        // or deduplication.
        flow.collect(DisableTriggerSessionCollector(collector))
    }
}
