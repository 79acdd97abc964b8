/*
 * Maps each preferences snapshot to the full-airplane-during-block flag and emits once per
 * snapshot. Unlike the emergency-unlock collector, it has no sticky fallback.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FullAirplaneDuringBlockCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // An unset key emits false.
        val raw = prefs[AppPreferences.KEY_FULL_AIRPLANE_DURING_BLOCK] ?: false
        downstream.emit(raw)
    }
}
