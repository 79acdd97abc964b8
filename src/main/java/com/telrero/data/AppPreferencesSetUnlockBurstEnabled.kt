/*
 * Stores the flag under KEY_UNLOCK_BURST_ENABLED in the given mutable preferences, overwriting any
 * earlier value.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun AppPreferences.setUnlockBurstEnabled(prefs: MutablePreferences, enabled: Boolean) {
    prefs[AppPreferences.KEY_UNLOCK_BURST_ENABLED] = enabled
}
