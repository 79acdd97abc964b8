/*
 * Maps each preference snapshot from the source to the keep-counters-after-popup flag, emitting
 * once per snapshot.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class KeepCountersAfterPopupFlow(private val source: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // An unset key yields false.
        source.collect { prefs ->
            collector.emit(prefs[AppPreferences.KEY_KEEP_COUNTERS_AFTER_POPUP] ?: false)
        }
    }
}
