/*
 * Passes the given Float for compulsionW2 straight to AppPreferences, unchanged.
 */
package com.telrero.ui.screens

import com.telrero.data.AppPreferences

internal suspend fun applyCompulsionW2(prefs: AppPreferences, value: Float) {
    prefs.setCompulsionW2(value)
}
