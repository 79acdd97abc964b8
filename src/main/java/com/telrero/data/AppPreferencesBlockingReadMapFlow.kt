package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each upstream preferences snapshot through [reader] before passing it on.
internal class
AppPreferencesBlockingReadMapFlow<T>(
    private val upstream: Flow<Preferences>,
    private val reader: (Preferences) -> T,
) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        // Nothing runs until collected, and each collection starts upstream again, so reader runs
        // once per snapshot per collector.
        upstream.collect(AppPreferencesBlockingReadMapCollector(collector, reader))
    }
}
