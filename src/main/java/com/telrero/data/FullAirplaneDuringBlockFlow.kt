/*
 * Exposes the full-airplane flag as a cold Boolean flow. Every collect call runs its own upstream
 * collection through FullAirplaneDuringBlockCollector.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FullAirplaneDuringBlockFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FullAirplaneDuringBlockCollector(collector))
    }
}
