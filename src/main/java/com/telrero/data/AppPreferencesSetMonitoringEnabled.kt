/*
 * Sets only the monitoring flag in the passed mutable preferences
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setMonitoringEnabled(prefs: MutablePreferences, enabled: Boolean) {
    prefs[AppPreferences.KEY_MONITORING_ENABLED] = enabled
}
