/*
 * Turns each preference snapshot from upstream into one boolean by routing it through
 * BounceFilterEnabledCollector, once per collect call.
 */
package com.telrero.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Flow<Boolean>: bounce filter on or off. */
class BounceFilterEnabledFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(BounceFilterEnabledCollector(collector))
    }
}
