/*
 * Exposes the monitoring flag from preference snapshots as a Boolean stream and hands the
 * AppPreferences instance to the collector for its fallback lookup.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MonitoringEnabledFlow(
    private val flow: Flow<Preferences>,
    private val preferences: AppPreferences,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(MonitoringEnabledFlowCollector(collector, preferences))
    }
}
