/*
 * Resets the monitoring paused-until timestamp to 0 instead of removing the key.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun clearMonitoringPausePrefs(prefs: MutablePreferences) {
    prefs[AppPreferences.KEY_MONITOR_PAUSED_UNTIL_MS] = 0L
}
