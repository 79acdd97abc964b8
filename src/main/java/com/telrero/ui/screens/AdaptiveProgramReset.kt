/*
 * Hands resetting the adaptive program over to the preferences store.
 */
package com.telrero.ui.screens

import com.telrero.data.AppPreferences

internal suspend fun resetAdaptiveProgram(prefs: AppPreferences) {
    prefs.resetAdaptiveProgram()
}
