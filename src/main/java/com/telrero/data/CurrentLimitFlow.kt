/*
 * Turns a Preferences stream into a stream of the adaptive current limit, with one value for each
 * snapshot.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CurrentLimitFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // An absent key yields 0.
        upstream.collect { collector.emit(it[AppPreferences.KEY_ADAPTIVE_CURRENT_LIMIT] ?: 0) }
    }
}
