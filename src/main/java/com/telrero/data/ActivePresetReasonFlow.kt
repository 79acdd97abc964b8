/*
 * Exposes the active preset reason as a Flow: every collect call subscribes to the source anew
 * through a fresh ActivePresetReasonCollector.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ActivePresetReasonFlow(private val source: Flow<Preferences>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(ActivePresetReasonCollector(collector))
    }
}
