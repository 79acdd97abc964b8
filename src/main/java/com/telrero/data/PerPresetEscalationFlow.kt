/*
 * Maps each preferences snapshot from the source flow to the per-preset escalation flag.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PerPresetEscalationFlow(
    private val source: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A missing key reads as true, so the flag is only false once false is stored.
        source.collect { prefs ->
            collector.emit(prefs[AppPreferences.KEY_PER_PRESET_ESCALATION] ?: true)
        }
    }
}
