/*
 * Wraps a preferences flow so each collector receives the streak-trigger disable flag, decoded per
 * emission by DisableTriggerStreakCollector.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DisableTriggerStreakFlow(private val flow: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(DisableTriggerStreakCollector(collector))
    }
}
