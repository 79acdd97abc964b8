/*
 * Emits the stored PIN hash for every preferences snapshot, or null while none is saved.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PinHashFlow(
    private val source: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // The value is passed through as stored; no hashing or checking happens here.
        source.collect { prefs ->
            collector.emit(prefs[AppPreferences.KEY_PIN_HASH])
        }
    }
}
