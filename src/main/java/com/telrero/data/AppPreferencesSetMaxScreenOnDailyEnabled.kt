package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setMaxScreenOnDailyEnabled(prefs: MutablePreferences, enabled: Boolean) {
    val wasEnabled = prefs[AppPreferences.KEY_MAX_SCREEN_ON_DAILY_ENABLED] ?: false
    prefs[AppPreferences.KEY_MAX_SCREEN_ON_DAILY_ENABLED] = enabled
    // Arms only on a false-to-true change, so re-enabling an already enabled limit keeps its
    // pending arming time.
    if (enabled && !wasEnabled) {
        // Newly enabled: the daily limit arms 10 minutes from now
        prefs[AppPreferences.KEY_MAX_SCREEN_ON_DAILY_ARMED_AT_MS] = System.currentTimeMillis() + ConfigDefaults.DAILY_LIMIT_SAFETY_DELAY_MS
    }
    if (!enabled) {
        // Disabling clears the arming time
        prefs[AppPreferences.KEY_MAX_SCREEN_ON_DAILY_ARMED_AT_MS] = 0L
    }
}
