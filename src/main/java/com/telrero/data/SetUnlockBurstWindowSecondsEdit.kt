/*
 * Preferences edit step that stores the unlock burst window clamped to the ConfigDefaults bounds,
 * so an out-of-range input is saved at the nearer bound.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SetUnlockBurstWindowSecondsEdit(private val value: Int) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[AppPreferences.KEY_UNLOCK_BURST_WINDOW_SECONDS] = value.coerceIn(ConfigDefaults.UNLOCK_BURST_WINDOW_MIN, ConfigDefaults.UNLOCK_BURST_WINDOW_MAX)
    }
}
