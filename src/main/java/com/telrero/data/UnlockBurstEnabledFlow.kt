/*
 * Maps each preference snapshot to the unlock-burst enabled flag, one emission per snapshot.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UnlockBurstEnabledFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Reads as false until the key is written.
        source.collect { prefs ->
            collector.emit(prefs[AppPreferences.KEY_UNLOCK_BURST_ENABLED] ?: false)
        }
    }
}
