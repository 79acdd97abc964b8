/*
 * Presents a Preferences flow as a Boolean flow; every collect starts one upstream collection and
 * routes snapshots through AdaptiveEnabledCollector with the shared AppPreferences.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AdaptiveEnabledFlow(
    private val upstream: Flow<Preferences>,
    private val appPreferences: AppPreferences,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AdaptiveEnabledCollector(collector, appPreferences))
    }
}
