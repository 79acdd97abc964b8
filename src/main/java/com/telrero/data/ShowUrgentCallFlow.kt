/*
 * Exposes the show-urgent-call flag as a Boolean Flow, passing AppPreferences to each new
 * ShowUrgentCallCollector so it can compute the fallback.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ShowUrgentCallFlow(private val source: Flow<Preferences>, private val preferences: AppPreferences) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ShowUrgentCallCollector(collector, preferences))
    }
}
