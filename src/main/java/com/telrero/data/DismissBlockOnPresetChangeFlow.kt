/*
 * Collecting this flow collects upstream through DismissBlockOnPresetChangeCollector, which emits
 * one boolean per preference snapshot, false when the key is absent.
 */
package com.telrero.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Flow<Boolean>: whether a preset change dismisses the block. */
class DismissBlockOnPresetChangeFlow(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(DismissBlockOnPresetChangeCollector(collector))
    }
}
