/*
 * Exposes the emergency-unlock flag as a cold Boolean flow. Each collect call starts its own
 * upstream collection through a new EmergencyUnlockEnabledCollector.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EmergencyUnlockEnabledFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(EmergencyUnlockEnabledCollector(collector, appPreferences))
    }
}
