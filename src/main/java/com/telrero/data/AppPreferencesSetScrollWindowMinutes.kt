/*
 * Writes the scroll window length in minutes into mutable preferences without checking it.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun AppPreferences.setScrollWindowMinutes(prefs: MutablePreferences, value: Int) { prefs[AppPreferences.KEY_SCROLL_WINDOW_MINUTES] = value }
