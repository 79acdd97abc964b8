/*
 * Turns each Preferences snapshot into the daily screen-on limit in minutes. It substitutes a
 * configured default when the key is missing and never emits below a configured floor.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Value of [AppPreferences.KEY_MAX_SCREEN_ON_MINUTES]; 120 by default, at least 30. */
class MaxScreenOnMinutesFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(FlowCollector {
            val raw = it[AppPreferences.KEY_MAX_SCREEN_ON_MINUTES] ?: ConfigDefaults.MAX_SCREEN_ON_MINUTES_DAILY
            // The floor applies to the default as well. With a floor of 30, a stored 10 emits 30
            // and a stored 45 emits 45.
            collector.emit(raw.coerceAtLeast(ConfigDefaults.MIN_DAILY_SCREEN_LIMIT_MINUTES))
        })
    }
}
