/*
 * Forwards the reopen window from each preference snapshot downstream as a plain Int of seconds.
 */
package com.telrero.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Collector<Int>: reopen grace window (seconds, 120 when unset). */
class ReopenWindowSecondsCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // Without a stored value, 120 seconds is emitted.
        val seconds = prefs[AppPreferences.KEY_REOPEN_WINDOW_SECONDS] ?: 120
        collector.emit(seconds)
    }
}
