/*
 * Stores the ignore-until time in prefs under KEY_TRIGGER_IGNORE_UNTIL_MS.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun AppPreferences.setTriggerIgnoreUntilMs(prefs: MutablePreferences, value: Long) {
    // Negative inputs are stored as zero, so -500 becomes 0L.
    prefs[AppPreferences.KEY_TRIGGER_IGNORE_UNTIL_MS] = value.coerceAtLeast(0L)
}
