package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FullAirplaneDuringBlockCollector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        // An unset key emits false, and a non-Preferences value throws on the cast above.
        val raw = prefs[AppPreferences.KEY_FULL_AIRPLANE_DURING_BLOCK] ?: false
        downstream.emit(raw)
    }
}
