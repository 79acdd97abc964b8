/*
 * Turns each preferences snapshot into the switch window minutes and emits 5 when the key is
 * absent from the snapshot.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SwitchWindowMinutesFlowCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppPreferences.KEY_SWITCH_WINDOW_MINUTES] ?: 5)
    }
}
