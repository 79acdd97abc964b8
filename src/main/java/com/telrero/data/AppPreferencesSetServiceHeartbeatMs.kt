/*
 * Records the service heartbeat as a millisecond Long in mutable preferences.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun AppPreferences.setServiceHeartbeatMs(prefs: MutablePreferences, ms: Long) { prefs[AppPreferences.KEY_SERVICE_HEARTBEAT_MS] = ms }
