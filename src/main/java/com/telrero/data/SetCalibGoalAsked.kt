/*
 * Records the calib-goal-asked flag in the given mutable preferences.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setCalibGoalAsked(prefs: MutablePreferences, asked: Boolean) {
        prefs[AppPreferences.KEY_CALIB_GOAL_ASKED] = asked
    }
