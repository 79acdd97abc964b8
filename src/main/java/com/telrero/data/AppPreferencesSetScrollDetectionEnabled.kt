/*
 * Writes the scroll detection on/off flag into the given mutable preferences.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun AppPreferences.setScrollDetectionEnabled(prefs: MutablePreferences, enabled: Boolean) { prefs[AppPreferences.KEY_SCROLL_DETECTION_ENABLED] = enabled }
