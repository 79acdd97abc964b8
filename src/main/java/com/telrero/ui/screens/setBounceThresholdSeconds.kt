/*
 * Passes the seconds value unchanged to the preferences' suspending setter and returns its result.
 */
package com.telrero.ui.screens

import com.telrero.data.AppPreferences

suspend fun setBounceThresholdSeconds(prefs: AppPreferences, seconds: Int) =
    prefs.setBounceThresholdSeconds(seconds)
