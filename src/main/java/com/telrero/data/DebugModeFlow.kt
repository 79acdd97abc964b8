/*
 * Turns a Preferences stream into the adaptive debug-mode flag, with one Boolean for each upstream
 * snapshot.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DebugModeFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A missing key reads as false.
        upstream.collect { collector.emit(it[AppPreferences.KEY_ADAPTIVE_DEBUG_MODE] ?: false) }
    }
}
