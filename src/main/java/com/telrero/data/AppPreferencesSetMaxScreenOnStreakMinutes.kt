/*
 * Writes the streak minutes under its key as given, without any coercion
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setMaxScreenOnStreakMinutes(prefs: MutablePreferences, value: Int) {
    prefs[AppPreferences.KEY_MAX_SCREEN_ON_STREAK_MINUTES] = value
}
