package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Stores the time at which the monitoring pause ends.
 *
 * A new value overwrites the old one. Pauses do not stack.
 */
internal suspend fun pauseMonitoringPrefs(prefs: MutablePreferences, until: Long) {
    // Overwrites any earlier end, so a shorter pause can cut an ongoing one short.
    prefs[AppPreferences.KEY_MONITOR_PAUSED_UNTIL_MS] = until
}
