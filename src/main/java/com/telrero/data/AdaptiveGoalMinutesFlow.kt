/*
 * Presents a Preferences flow as an Int flow; each collect subscribes upstream once and resolves
 * values through AdaptiveGoalMinutesCollector.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AdaptiveGoalMinutesFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(AdaptiveGoalMinutesCollector(collector, appPreferences))
    }
}
