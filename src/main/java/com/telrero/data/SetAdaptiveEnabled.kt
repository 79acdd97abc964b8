package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.set

/**
 * Toggles only the flag, so the stored goal minutes stay unchanged.
 */
fun setAdaptiveEnabled(prefs: MutablePreferences, enabled: Boolean) {
        prefs[AppPreferences.KEY_ADAPTIVE_ENABLED] = enabled
    }
