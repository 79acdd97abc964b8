/*
 * Maps each preference snapshot to the unlock-burst window value, using a default when unset and
 * clamping into fixed bounds.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UnlockBurstWindowSecondsFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // A stored value outside the bounds is pulled to the nearer bound rather than rejected, so
        // collectors only ever see in-range values.
        source.collect { prefs ->
            collector.emit(
                (prefs[AppPreferences.KEY_UNLOCK_BURST_WINDOW_SECONDS]
                    ?: ConfigDefaults.UNLOCK_BURST_WINDOW_SECONDS)
                    .coerceIn(ConfigDefaults.UNLOCK_BURST_WINDOW_MIN, ConfigDefaults.UNLOCK_BURST_WINDOW_MAX)
            )
        }
    }
}
