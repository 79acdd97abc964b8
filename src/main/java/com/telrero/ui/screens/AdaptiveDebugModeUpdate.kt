/*
 * Passes the adaptive debug-mode flag straight through to the preferences store.
 */
package com.telrero.ui.screens

import com.telrero.data.AppPreferences

internal suspend fun setAdaptiveDebugMode(prefs: AppPreferences, enabled: Boolean) {
    prefs.setAdaptiveDebugMode(enabled)
}
