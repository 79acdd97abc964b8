/*
 * Turns each Preferences snapshot into the cooldown in seconds and passes it downstream.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences

class CooldownSecondsCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Int>
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields 60, with no stickyBool fallback.
        collector.emit(value[AppPreferences.KEY_COOLDOWN_SECONDS] ?: 60)
    }
}
