package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Emits the calibGoalAsked flag from DataStore:
//   - If DataStore has an explicit preference, use it.
//   - Otherwise fall back to the sticky value kept by AppPreferences.
class CalibGoalAskedFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences,
) : Flow<Boolean> {
    /**
     * Emits one Boolean per upstream Preferences snapshot, with no deduplication, so repeated
     * equal values reach the collector.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(CalibGoalAskedCollector(collector, appPreferences))
    }
}
