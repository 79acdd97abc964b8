/*
 * Zeroes the daily lock count and empties the per-preset counts string in the same preferences
 * edit.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun resetDailyLockCount(prefs: MutablePreferences) {
    prefs[AppPreferences.KEY_DAILY_LOCK_COUNT] = 0
    prefs[AppPreferences.KEY_DAILY_LOCK_COUNTS_BY_PRESET] = ""
}
