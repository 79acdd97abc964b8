package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Lowers the reopen threshold by one step, never below 1.
 */
internal suspend fun migrateReopenCountPrefs(prefs: MutablePreferences, old: Int) {
    // Example: 3 becomes 2, while 1 and 0 both become 1.
    prefs[AppPreferences.KEY_REOPEN_COUNT_THRESHOLD] = (old - 1).coerceAtLeast(1)
}
