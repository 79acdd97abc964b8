/*
 * Writes the adaptive-enabled flag into the given mutable preferences.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setAdaptiveEnabled(prefs: MutablePreferences, enabled: Boolean) {
        prefs[AppPreferences.KEY_ADAPTIVE_ENABLED] = enabled
    }
