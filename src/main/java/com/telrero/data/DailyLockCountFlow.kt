/*
 * Emits the stored daily lock count for every preferences snapshot, or 0 when no count is saved.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DailyLockCountFlow(
    private val source: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Every snapshot re-emits, even when the count is unchanged.
        source.collect { prefs ->
            collector.emit(prefs[AppPreferences.KEY_DAILY_LOCK_COUNT] ?: 0)
        }
    }
}
