/*
 * Passes the preset-change setting for block dismissal straight to preferences.
 */
package com.telrero.ui.screens

import com.telrero.data.AppPreferences

suspend fun setDismissBlockOnPresetChange(prefs: AppPreferences, enabled: Boolean) {
    prefs.setDismissBlockOnPresetChange(enabled)
}
