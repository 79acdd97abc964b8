/*
 * Writes the adaptive debug-mode flag into the given mutable preferences.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setAdaptiveDebugMode(prefs: MutablePreferences, enabled: Boolean) {
        prefs[AppPreferences.KEY_ADAPTIVE_DEBUG_MODE] = enabled
    }
