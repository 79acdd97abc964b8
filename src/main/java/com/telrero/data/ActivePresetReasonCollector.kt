/*
 * Forwards each DataStore Preferences snapshot downstream as only the active preset reason,
 * emitting null whenever that key is unset.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ActivePresetReasonCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppPreferences.KEY_ACTIVE_PRESET_REASON])
    }
}
