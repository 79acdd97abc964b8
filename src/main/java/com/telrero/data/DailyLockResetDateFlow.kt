/*
 * Emits the stored daily lock reset date for every preferences snapshot, or null while it is
 * unset.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DailyLockResetDateFlow(
    private val source: Flow<Preferences>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // The string is passed on unparsed, in whatever format the writer stored.
        source.collect { prefs ->
            collector.emit(prefs[AppPreferences.KEY_DAILY_LOCK_RESET_DATE])
        }
    }
}
