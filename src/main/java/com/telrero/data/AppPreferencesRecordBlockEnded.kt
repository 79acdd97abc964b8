package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Enregistre la fin d'un palier d'escalade. Sanity clamp : si end < start,
 * on ignore plutôt que de persister une plage négative.
 */
internal suspend fun recordBlockEndedPrefs(prefs: MutablePreferences, endMs: Long) {
    val start = prefs[AppPreferences.KEY_ESCALATION_LAST_START_MS] ?: 0L
    // A missing start counts as 0; an end before the start leaves the stored end unchanged.
    if (endMs >= start) prefs[AppPreferences.KEY_ESCALATION_LAST_END_MS] = endMs
}
