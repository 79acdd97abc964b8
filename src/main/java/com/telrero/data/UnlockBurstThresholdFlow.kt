/*
 * Maps each preference snapshot to the unlock-burst threshold, falling back to a default and
 * clamping into a fixed range.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UnlockBurstThresholdFlow(private val source: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Clamping runs after the fallback, so a stored value outside the bounds emits the nearest
        // bound instead.
        source.collect { prefs ->
            collector.emit(
                (prefs[AppPreferences.KEY_UNLOCK_BURST_THRESHOLD]
                    ?: ConfigDefaults.UNLOCK_BURST_THRESHOLD)
                    .coerceIn(ConfigDefaults.UNLOCK_BURST_THRESHOLD_MIN, ConfigDefaults.UNLOCK_BURST_THRESHOLD_MAX)
            )
        }
    }
}
