/*
 * Turns a Preferences stream into the stored last adaptive result string, with one value for each
 * snapshot.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastResultFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        // An absent key emits an empty string.
        upstream.collect { collector.emit(it[AppPreferences.KEY_ADAPTIVE_LAST_RESULT] ?: "") }
    }
}
