package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SilenceDuringBlockCollector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Throws ClassCastException for non-Preferences values.
        val prefs = value as Preferences
        // An unset key emits false, and repeated values pass through unchanged.
        val raw = prefs[AppPreferences.KEY_SILENCE_DURING_BLOCK] ?: false
        downstream.emit(raw)
    }
}
