package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Enregistre l'instant de fin de pause de la surveillance.
 *
 * Une nouvelle valeur écrase l'ancienne. Pas de "stack" de pauses.
 */
internal suspend fun pauseMonitoringPrefs(prefs: MutablePreferences, until: Long) {
    // Overwrites any earlier end, so a shorter pause can cut an ongoing one short.
    prefs[AppPreferences.KEY_MONITOR_PAUSED_UNTIL_MS] = until
}
