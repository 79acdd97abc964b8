/*
 * Returns an edit lambda that writes the seconds value as given, without clamping.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setCooldownSecondsEdit(value: Int): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.KEY_COOLDOWN_SECONDS] = value
}
