/*
 * Maps each preference snapshot to the stored service heartbeat value.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ServiceHeartbeatFlow(private val source: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // An unset key emits 0L, and an unchanged value is emitted again because nothing filters
        // duplicates.
        source.collect { prefs ->
            collector.emit(prefs[AppPreferences.KEY_SERVICE_HEARTBEAT_MS] ?: 0L)
        }
    }
}
