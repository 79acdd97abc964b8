/*
 * Turns each Preferences snapshot from the upstream flow into the stored streak length in minutes,
 * emitting 0 when the key is missing.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Value of [AppPreferences.KEY_MAX_SCREEN_ON_STREAK_MINUTES]; 0 by default. */
class ScreenOnStreakMinutesFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(FlowCollector {
            // No lower bound is applied here, unlike the floor in MaxScreenOnMinutesFlow.
            collector.emit(it[AppPreferences.KEY_MAX_SCREEN_ON_STREAK_MINUTES] ?: 0)
        })
    }
}
