/*
 * Passes the given compulsion bias value straight to AppPreferences, unchanged.
 */
package com.telrero.ui.screens

import com.telrero.data.AppPreferences

internal suspend fun applyCompulsionBias(prefs: AppPreferences, value: Float) {
    prefs.setCompulsionBias(value)
}
