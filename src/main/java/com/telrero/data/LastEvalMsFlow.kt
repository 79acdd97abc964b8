/*
 * Turns a Preferences stream into the stored last-evaluation time in milliseconds, with one value
 * for each snapshot.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastEvalMsFlow(private val upstream: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // An absent key emits 0L.
        upstream.collect { collector.emit(it[AppPreferences.KEY_ADAPTIVE_LAST_EVAL_MS] ?: 0L) }
    }
}
