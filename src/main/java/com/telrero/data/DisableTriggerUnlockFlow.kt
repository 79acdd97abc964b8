package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Streams the unlock-trigger disable flag, one Boolean per upstream Preferences emission.
 */
class DisableTriggerUnlockFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(DisableTriggerUnlockCollector(collector))
    }
}
