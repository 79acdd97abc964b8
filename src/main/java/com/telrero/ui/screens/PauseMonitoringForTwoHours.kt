/*
 * Pauses monitoring for two hours, passed to preferences as 120 minutes.
 */
package com.telrero.ui.screens

import com.telrero.data.AppPreferences

suspend fun pauseMonitoringForTwoHours(prefs: AppPreferences) {
    prefs.pauseMonitoringForMinutes(120)
}
