/*
 * Turns a Preferences stream into the stored adaptive start time in milliseconds, with one value
 * for each snapshot.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StartedMsFlow(private val upstream: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // An absent key emits 0L.
        upstream.collect { collector.emit(it[AppPreferences.KEY_ADAPTIVE_STARTED_MS] ?: 0L) }
    }
}
