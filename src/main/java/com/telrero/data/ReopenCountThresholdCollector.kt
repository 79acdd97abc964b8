/*
 * Maps each Preferences snapshot to the reopen count threshold, substituting 3 when unset, so
 * downstream never receives null.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ReopenCountThresholdCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppPreferences.KEY_REOPEN_COUNT_THRESHOLD] ?: 3)
    }
}
