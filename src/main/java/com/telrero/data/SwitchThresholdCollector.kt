package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SwitchThresholdCollector<T>(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Int>,
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not Preferences throws ClassCastException here, despite the generic T.
        val prefs = value as Preferences
        // An unset key emits 10.
        val raw = prefs[AppPreferences.KEY_SWITCH_THRESHOLD] ?: 10
        downstream.emit(raw)
    }
}
