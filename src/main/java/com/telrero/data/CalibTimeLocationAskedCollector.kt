/*
 * Maps each Preferences snapshot to the time/location-asked flag, preferring the stored key and
 * falling back to the sticky value kept by AppPreferences.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CalibTimeLocationAskedCollector(
    private val downstream: FlowCollector<Boolean>,
    private val appPreferences: AppPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val fromPrefs = value[AppPreferences.KEY_CALIB_TIME_LOCATION_ASKED]
        // Each emit waits for the downstream collector, so the upstream stays paused until the
        // value is handled.
        val effective = fromPrefs ?: appPreferences.stickyBool("calib_time_location_asked", false)
        downstream.emit(effective)
    }
}
