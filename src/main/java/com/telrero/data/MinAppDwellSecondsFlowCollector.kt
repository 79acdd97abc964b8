/*
 * Turns each preferences snapshot into the minimum dwell seconds and emits 3 when the key is
 * absent from the snapshot.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MinAppDwellSecondsFlowCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppPreferences.KEY_MIN_APP_DWELL_SECONDS] ?: 3)
    }
}
