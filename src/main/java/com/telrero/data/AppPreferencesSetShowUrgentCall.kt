/*
 * Writes the flag into the given mutable preferences under KEY_SHOW_URGENT_CALL, replacing any
 * earlier value.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun AppPreferences.setShowUrgentCall(prefs: MutablePreferences, enabled: Boolean) {
    prefs[AppPreferences.KEY_SHOW_URGENT_CALL] = enabled
}
