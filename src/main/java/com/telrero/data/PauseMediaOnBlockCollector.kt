package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PauseMediaOnBlockCollector<T>(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        // Defaults to true when the key is unset, unlike the silence and airplane options.
        val raw = prefs[AppPreferences.KEY_PAUSE_MEDIA_ON_BLOCK] ?: true
        downstream.emit(raw)
    }
}
