/*
 * Sets the flag under KEY_TOAST_USAGE_WARNINGS in the given mutable preferences, replacing any
 * previous value.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun AppPreferences.setToastUsageWarnings(prefs: MutablePreferences, enabled: Boolean) {
    prefs[AppPreferences.KEY_TOAST_USAGE_WARNINGS] = enabled
}
