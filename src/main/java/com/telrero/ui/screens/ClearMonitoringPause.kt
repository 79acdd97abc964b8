/*
 * Ends any active monitoring pause; all the work happens in preferences.
 */
package com.telrero.ui.screens

import com.telrero.data.AppPreferences

suspend fun clearMonitoringPause(prefs: AppPreferences) {
    prefs.clearMonitoringPause()
}
