package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ToastUsageWarningsCollector<T>(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        // Defaults to true when the key is unset, and non-Preferences input throws
        // ClassCastException.
        val raw = prefs[AppPreferences.KEY_TOAST_USAGE_WARNINGS] ?: true
        downstream.emit(raw)
    }
}
