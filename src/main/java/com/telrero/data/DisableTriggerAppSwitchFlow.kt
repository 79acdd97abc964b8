/*
 * Exposes the app-switch disable flag as a Flow<Boolean> on top of a Preferences flow.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class DisableTriggerAppSwitchFlow(
    private val source: Flow<Preferences>
) : Flow<Boolean> {
    /**
     * Each collect call wraps the caller's collector and collects source anew.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        source.collect(DisableTriggerAppSwitchCollector(collector))
    }
}
