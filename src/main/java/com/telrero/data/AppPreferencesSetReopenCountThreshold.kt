/*
 * Writes the reopen threshold under its key as given, with no clamping
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setReopenCountThreshold(prefs: MutablePreferences, value: Int) {
    prefs[AppPreferences.KEY_REOPEN_COUNT_THRESHOLD] = value
}
