/*
 * Stores startMs as given, without clamping, under KEY_STRICT_APPLIED_FOR_START_MS in prefs.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun AppPreferences.setStrictAppliedForStart(prefs: MutablePreferences, startMs: Long) {
    prefs[AppPreferences.KEY_STRICT_APPLIED_FOR_START_MS] = startMs
}
