/*
 * Turns each preferences snapshot into the emergency-unlock flag and forwards it downstream. A
 * stored key wins; otherwise appPreferences.stickyBool supplies the value, with false as its
 * default.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class EmergencyUnlockEnabledCollector(
    private val downstream: FlowCollector<Boolean>,
    private val appPreferences: AppPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // Falls back to the sticky value when the key is unset.
        val raw =
            prefs[AppPreferences.KEY_EMERGENCY_UNLOCK_ENABLED]
                ?: appPreferences.stickyBool("emergency_unlock_enabled", false)
        downstream.emit(raw)
    }
}
