package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Records the end of an escalation step. Sanity clamp: if end < start,
 * it is ignored rather than storing a negative range.
 */
internal suspend fun recordBlockEndedPrefs(prefs: MutablePreferences, endMs: Long) {
    val start = prefs[AppPreferences.KEY_ESCALATION_LAST_START_MS] ?: 0L
    // A missing start counts as 0; an end before the start leaves the stored end unchanged.
    if (endMs >= start) prefs[AppPreferences.KEY_ESCALATION_LAST_END_MS] = endMs
}
