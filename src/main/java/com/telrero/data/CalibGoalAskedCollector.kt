/*
 * Maps each Preferences snapshot to the calibration goal-asked flag, choosing the stored key when
 * set and the sticky value otherwise.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CalibGoalAskedCollector(
    private val downstream: FlowCollector<Boolean>,
    private val appPreferences: AppPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val fromPrefs = value[AppPreferences.KEY_CALIB_GOAL_ASKED]
        // Because the stored key wins whenever present, a stored false overrides a sticky true.
        val effective = fromPrefs ?: appPreferences.stickyBool("calib_goal_asked", false)
        downstream.emit(effective)
    }
}
