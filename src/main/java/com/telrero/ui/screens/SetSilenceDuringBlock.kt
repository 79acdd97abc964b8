/*
 * Passes the setting for silencing during blocks straight to preferences.
 */
package com.telrero.ui.screens

import com.telrero.data.AppPreferences

suspend fun setSilenceDuringBlock(prefs: AppPreferences, enabled: Boolean) {
    prefs.setSilenceDuringBlock(enabled)
}
