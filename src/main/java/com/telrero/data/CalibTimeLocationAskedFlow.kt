package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the calibTimeLocationAsked flag from DataStore:
//   - If DataStore has an explicit preference, use it.
//   - Otherwise fall back to the sticky value kept by AppPreferences.
class CalibTimeLocationAskedFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences,
) : Flow<Boolean> {
    /**
     * Each collect call subscribes to upstream anew through a fresh collector; cancelling the
     * caller also stops upstream collection.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(CalibTimeLocationAskedCollector(collector, appPreferences))
    }
}
