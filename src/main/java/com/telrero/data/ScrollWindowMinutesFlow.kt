/*
 * Emits the scroll window length in minutes from each preferences snapshot, using 5 when none is
 * stored.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ScrollWindowMinutesFlow(
    private val source: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Every snapshot re-emits, even when the value is unchanged.
        source.collect { prefs ->
            collector.emit(prefs[AppPreferences.KEY_SCROLL_WINDOW_MINUTES] ?: 5)
        }
    }
}
