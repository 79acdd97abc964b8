/*
 * Puts the enabled flag into prefs under KEY_SILENCE_DURING_BLOCK, replacing any existing entry.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun AppPreferences.setSilenceDuringBlock(prefs: MutablePreferences, enabled: Boolean) {
    prefs[AppPreferences.KEY_SILENCE_DURING_BLOCK] = enabled
}
