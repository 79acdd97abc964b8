/*
 * Writes the dwell seconds under its key as given, with no clamping
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setMinAppDwellSeconds(prefs: MutablePreferences, value: Int) {
    prefs[AppPreferences.KEY_MIN_APP_DWELL_SECONDS] = value
}
