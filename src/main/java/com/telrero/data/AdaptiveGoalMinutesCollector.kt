/*
 * Maps each Preferences snapshot to the adaptive goal minutes, using the stored key first and the
 * sticky value from AppPreferences otherwise.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AdaptiveGoalMinutesCollector(
    private val downstream: FlowCollector<Int>,
    private val appPreferences: AppPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val fromPrefs = value[AppPreferences.KEY_ADAPTIVE_GOAL_MINUTES]
        // The fallback is consulted only when the key is missing; with neither present, 0 is
        // emitted.
        val effective = fromPrefs ?: appPreferences.stickyInt("adaptive_goal_minutes", 0)
        downstream.emit(effective)
    }
}
