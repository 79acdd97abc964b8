/*
 * Stores value as given, with no range check, under KEY_SWITCH_THRESHOLD in prefs.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun AppPreferences.setSwitchThreshold(prefs: MutablePreferences, value: Int) {
    prefs[AppPreferences.KEY_SWITCH_THRESHOLD] = value
}
