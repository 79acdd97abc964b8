/*
 * Presents a Preferences flow as an Int flow; each collect subscribes upstream once and maps
 * values through AdaptiveBaselineMinutesCollector.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AdaptiveBaselineMinutesFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(AdaptiveBaselineMinutesCollector(collector))
    }
}
