/*
 * Writes value unchecked into prefs under KEY_SWITCH_WINDOW_MINUTES, overwriting any prior entry.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun AppPreferences.setSwitchWindowMinutes(prefs: MutablePreferences, value: Int) {
    prefs[AppPreferences.KEY_SWITCH_WINDOW_MINUTES] = value
}
