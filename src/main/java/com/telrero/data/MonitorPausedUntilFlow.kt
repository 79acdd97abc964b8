/*
 * Turns each Preferences snapshot from the upstream flow into the paused-until time in
 * milliseconds, emitting 0 when the key is missing.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Value of [AppPreferences.KEY_MONITOR_PAUSED_UNTIL_MS]; 0 by default. */
class MonitorPausedUntilFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(FlowCollector {
            // The value is passed through unchecked, so past or negative times reach collectors
            // exactly as stored.
            collector.emit(it[AppPreferences.KEY_MONITOR_PAUSED_UNTIL_MS] ?: 0L)
        })
    }
}
