/*
 * Turns each Preferences snapshot from the upstream flow into today's screen-on minutes, emitting
 * 0 when the key is missing.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Value of [AppPreferences.KEY_SCREEN_ON_MINUTES_TODAY]; 0 by default. */
class ScreenOnTodayFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(FlowCollector {
            // Emits once per upstream snapshot and passes the stored count through without
            // clamping.
            collector.emit(it[AppPreferences.KEY_SCREEN_ON_MINUTES_TODAY] ?: 0)
        })
    }
}
