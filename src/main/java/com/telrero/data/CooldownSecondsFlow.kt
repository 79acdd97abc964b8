/*
 * Exposes the cooldown seconds as a Flow<Int> on top of a Preferences flow.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class CooldownSecondsFlow(
    private val source: Flow<Preferences>
) : Flow<Int> {
    /**
     * Each collect call wraps the caller's collector and collects source anew.
     */
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Int>) {
        source.collect(CooldownSecondsCollector(collector))
    }
}
