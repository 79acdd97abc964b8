/*
 * Reads the bounce threshold from each preference snapshot and forwards it downstream.
 */
package com.telrero.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Collector<Int>: bounce threshold (seconds, 90 when unset). */
class BounceThresholdSecondsCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // A missing key falls back to 90 seconds.
        val seconds = prefs[AppPreferences.KEY_BOUNCE_THRESHOLD_SECONDS] ?: 90
        collector.emit(seconds)
    }
}
