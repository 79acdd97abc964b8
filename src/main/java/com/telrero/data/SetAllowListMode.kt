/*
 * Sets the allow-list flag and its packages string together, and stores the string unchanged even
 * when the flag is false.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setAllowListMode(prefs: MutablePreferences, enabled: Boolean, packages: String) {
        prefs[AppPreferences.KEY_ALLOW_LIST_MODE_ENABLED] = enabled
        prefs[AppPreferences.KEY_ALLOW_LIST_PACKAGES] = packages
    }
