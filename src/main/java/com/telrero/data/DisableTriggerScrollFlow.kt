/*
 * Wraps a preferences flow so each collector receives the scroll-trigger disable flag, decoded per
 * emission by DisableTriggerScrollCollector.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DisableTriggerScrollFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(DisableTriggerScrollCollector(collector))
    }
}
