/*
 * Saves the scroll direction filter string as given, without checking it against allowed values.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun AppPreferences.setScrollDirectionFilter(prefs: MutablePreferences, value: String) { prefs[AppPreferences.KEY_SCROLL_DIRECTION_FILTER] = value }
