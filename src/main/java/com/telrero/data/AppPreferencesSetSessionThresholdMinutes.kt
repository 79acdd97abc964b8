/*
 * Writes the session threshold minutes into mutable preferences, replacing any earlier value.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun AppPreferences.setSessionThresholdMinutes(prefs: MutablePreferences, value: Int) { prefs[AppPreferences.KEY_SESSION_THRESHOLD_MINUTES] = value }
