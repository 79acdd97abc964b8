/*
 * Stores the adaptive goal in minutes exactly as passed, with no range check.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setAdaptiveGoalMinutes(prefs: MutablePreferences, minutes: Int) {
        prefs[AppPreferences.KEY_ADAPTIVE_GOAL_MINUTES] = minutes
    }
