package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MonitoringEnabledFlowCollector(
    private val collector: FlowCollector<Boolean>,
    private val preferences: AppPreferences,
) : FlowCollector<Preferences> {
    /**
     * A stored false wins over the sticky copy; with neither present, false is emitted.
     */
    override suspend fun emit(value: Preferences) {
        // Unset key falls back to the sticky copy of the flag
        val enabled = value[AppPreferences.KEY_MONITORING_ENABLED]
            ?: preferences.stickyBool("monitoring_enabled", false)
        collector.emit(enabled)
    }
}
