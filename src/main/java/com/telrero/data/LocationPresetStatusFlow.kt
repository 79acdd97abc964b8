/*
 * Maps each preference snapshot to the stored location preset status string, passing it through
 * unchanged.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LocationPresetStatusFlow(private val source: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // An unset key emits null, with no default.
        source.collect { prefs ->
            collector.emit(prefs[AppPreferences.KEY_LOCATION_PRESET_STATUS])
        }
    }
}
