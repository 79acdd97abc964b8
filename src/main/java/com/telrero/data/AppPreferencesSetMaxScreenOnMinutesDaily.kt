package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setMaxScreenOnMinutesDaily(prefs: MutablePreferences, value: Int) {
    val oldValue = prefs[AppPreferences.KEY_MAX_SCREEN_ON_MINUTES] ?: 30
    // Values below 30 are raised to 30; e.g. 10 becomes 30, so a stored 30 counts as unchanged.
    val coerced = value.coerceAtLeast(ConfigDefaults.MIN_DAILY_SCREEN_LIMIT_MINUTES)
    prefs[AppPreferences.KEY_MAX_SCREEN_ON_MINUTES] = coerced
    // A changed limit re-arms 10 minutes from now; otherwise the existing arming time is kept
    prefs[AppPreferences.KEY_MAX_SCREEN_ON_DAILY_ARMED_AT_MS] =
        if (coerced != oldValue) System.currentTimeMillis() + ConfigDefaults.DAILY_LIMIT_SAFETY_DELAY_MS
        else prefs[AppPreferences.KEY_MAX_SCREEN_ON_DAILY_ARMED_AT_MS] ?: 0L
}
