/*
 * Passes the given bounce-filter flag straight to AppPreferences, unchanged.
 */
package com.telrero.ui.screens

import com.telrero.data.AppPreferences

internal suspend fun applyBounceFilterEnabled(prefs: AppPreferences, value: Boolean) {
    prefs.setBounceFilterEnabled(value)
}
