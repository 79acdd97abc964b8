/*
 * Turns each Preferences snapshot from the upstream flow into the daily-limit enabled flag,
 * emitting false when the key is missing.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Value of [AppPreferences.KEY_MAX_SCREEN_ON_DAILY_ENABLED]; false by default. */
class MaxScreenOnDailyEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FlowCollector {
            // Every upstream snapshot yields an emission, even when this flag has not changed.
            collector.emit(it[AppPreferences.KEY_MAX_SCREEN_ON_DAILY_ENABLED] ?: false)
        })
    }
}
