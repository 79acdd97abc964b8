/*
 * Maps each preferences snapshot to the silence-during-block flag and forwards one value per
 * snapshot. An unset key emits false.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SilenceDuringBlockCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        val raw = prefs[AppPreferences.KEY_SILENCE_DURING_BLOCK] ?: false
        downstream.emit(raw)
    }
}
