/*
 * Adds one to the daily lock count, treating a missing count as 0, so the first call stores 1.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun incrementDailyLockCountPrefs(prefs: MutablePreferences) {
    val key = AppPreferences.KEY_DAILY_LOCK_COUNT
    prefs[key] = (prefs[key] ?: 0) + 1
}
