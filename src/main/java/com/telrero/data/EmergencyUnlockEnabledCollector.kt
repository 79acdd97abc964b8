package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class EmergencyUnlockEnabledCollector<T>(
    private val downstream: FlowCollector<Boolean>,
    private val appPreferences: AppPreferences,
) : FlowCollector<T> {
    /**
     * stickyBool runs only when the key is unset, so any stored value wins, even false.
     */
    override suspend fun emit(value: T) {
        // Non-Preferences input throws ClassCastException.
        val prefs = value as Preferences
        // Falls back to the sticky value when the key is unset.
        val raw =
            prefs[AppPreferences.KEY_EMERGENCY_UNLOCK_ENABLED]
                ?: appPreferences.stickyBool("emergency_unlock_enabled", false)
        downstream.emit(raw)
    }
}
