/*
 * Turns each Preferences snapshot from the upstream flow into the stored armed-at time in
 * milliseconds, emitting 0 when the key is missing.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Value of [AppPreferences.KEY_MAX_SCREEN_ON_DAILY_ARMED_AT_MS]; 0 by default. */
class MaxScreenOnDailyArmedAtFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect(FlowCollector {
            // Emits once per upstream snapshot and does not filter out repeated values.
            collector.emit(it[AppPreferences.KEY_MAX_SCREEN_ON_DAILY_ARMED_AT_MS] ?: 0L)
        })
    }
}
