/*
 * Stores the flag under KEY_SHOW_URGENT_CALL_RESET in prefs, overwriting any prior value.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun AppPreferences.setShowUrgentCallReset(prefs: MutablePreferences, enabled: Boolean) {
    prefs[AppPreferences.KEY_SHOW_URGENT_CALL_RESET] = enabled
}
