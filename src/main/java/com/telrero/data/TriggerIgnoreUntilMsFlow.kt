/*
 * Maps each preferences snapshot from the source flow to the trigger ignore-until time in
 * milliseconds.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TriggerIgnoreUntilMsFlow(
    private val source: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect { prefs ->
            val v = prefs[AppPreferences.KEY_TRIGGER_IGNORE_UNTIL_MS]
            // A missing key emits 0L directly, with no sticky fallback as the calibration start
            // flow has.
            collector.emit(v ?: 0L)
        }
    }
}
