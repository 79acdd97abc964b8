/*
 * Maps each preferences snapshot to the pause-media flag and forwards one value per snapshot.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PauseMediaOnBlockCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // An unset key emits true, the opposite default of the silence and airplane flags.
        val raw = prefs[AppPreferences.KEY_PAUSE_MEDIA_ON_BLOCK] ?: true
        downstream.emit(raw)
    }
}
