/*
 * Turns each Preferences snapshot into an Int of adaptive baseline minutes for a downstream
 * collector.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AdaptiveBaselineMinutesCollector(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key emits 0.
        downstream.emit(value[AppPreferences.KEY_ADAPTIVE_BASELINE_MINUTES] ?: 0)
    }
}
