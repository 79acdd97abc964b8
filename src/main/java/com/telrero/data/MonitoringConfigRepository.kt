/*
 * Passes the AppPreferences monitoringGlobals flow through to observers unchanged.
 */
package com.telrero.data

import kotlinx.coroutines.flow.Flow

class MonitoringConfigRepository(private val prefs: AppPreferences) {
    fun observeGlobals(): Flow<MonitoringGlobals> = prefs.monitoringGlobals
}
