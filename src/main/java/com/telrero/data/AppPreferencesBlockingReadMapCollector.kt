/*
 * Forwards each preferences snapshot to the downstream collector after converting it with reader.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class
AppPreferencesBlockingReadMapCollector<T>(
    private val collector: FlowCollector<T>,
    private val reader: (Preferences) -> T,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Any exception thrown by reader propagates out of emit.
        collector.emit(reader(value))
    }
}
