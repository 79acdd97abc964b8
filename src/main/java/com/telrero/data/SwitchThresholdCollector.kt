/*
 * Maps each preferences snapshot to the switch threshold and forwards it downstream as an Int.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SwitchThresholdCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // An unset key yields 10. A stored value passes through unchanged, with no range check.
        val raw = prefs[AppPreferences.KEY_SWITCH_THRESHOLD] ?: 10
        downstream.emit(raw)
    }
}
