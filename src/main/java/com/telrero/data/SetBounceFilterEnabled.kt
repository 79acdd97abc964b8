/*
 * Writes the bounce-filter on/off flag into the given mutable preferences.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setBounceFilterEnabled(prefs: MutablePreferences, enabled: Boolean) {
        prefs[AppPreferences.KEY_BOUNCE_FILTER_ENABLED] = enabled
    }
