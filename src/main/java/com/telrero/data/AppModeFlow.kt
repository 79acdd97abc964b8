/*
 * Maps each preferences snapshot to an AppMode, defaulting to NORMAL when no mode is stored.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppModeFlow(
    private val source: Flow<Preferences>
) : Flow<AppMode> {
    override suspend fun collect(collector: FlowCollector<AppMode>) {
        source.collect { prefs ->
            val raw = prefs[AppPreferences.KEY_APP_MODE] ?: AppMode.NORMAL.name
            // valueOf throws IllegalArgumentException when the stored name matches no AppMode
            // constant.
            collector.emit(AppMode.valueOf(raw))
        }
    }
}
