/*
 * Stores today's screen-on minutes into mutable preferences with no range check.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun AppPreferences.setScreenOnMinutesToday(prefs: MutablePreferences, minutes: Int) { prefs[AppPreferences.KEY_SCREEN_ON_MINUTES_TODAY] = minutes }
