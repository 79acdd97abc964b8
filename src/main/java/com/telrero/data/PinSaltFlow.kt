/*
 * Emits the stored PIN salt for every preferences snapshot, or null while none is saved.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PinSaltFlow(
    private val source: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // The salt is passed through as stored, without decoding or validation.
        source.collect { prefs ->
            collector.emit(prefs[AppPreferences.KEY_PIN_SALT])
        }
    }
}
