/*
 * Removes the stored PIN hash and its salt together from the mutable preferences.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun clearPinPrefs(prefs: MutablePreferences) {
    prefs.remove(AppPreferences.KEY_PIN_HASH)
    prefs.remove(AppPreferences.KEY_PIN_SALT)
}
