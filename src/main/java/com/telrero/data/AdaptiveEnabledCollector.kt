/*
 * Maps each Preferences snapshot to the adaptive-enabled Boolean, preferring the stored key and
 * otherwise the sticky value held by AppPreferences.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AdaptiveEnabledCollector(
    private val downstream: FlowCollector<Boolean>,
    private val appPreferences: AppPreferences,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val fromPrefs = value[AppPreferences.KEY_ADAPTIVE_ENABLED]
        // The sticky lookup runs only when the key is absent, and it defaults to false.
        val effective = fromPrefs ?: appPreferences.stickyBool("adaptive_enabled", false)
        downstream.emit(effective)
    }
}
