/*
 * Stores the mode as the name of its enum constant.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setAppMode(prefs: MutablePreferences, mode: AppMode) {
        prefs[AppPreferences.KEY_APP_MODE] = mode.name
    }
