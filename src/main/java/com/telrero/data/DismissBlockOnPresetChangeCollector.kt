package com.telrero.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Collector<Boolean>: whether a preset change dismisses the block (false when unset). */
class DismissBlockOnPresetChangeCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // An absent key yields false; each Preferences emission is forwarded, even when this value
        // is unchanged.
        val dismiss = prefs[AppPreferences.KEY_DISMISS_BLOCK_ON_PRESET_CHANGE] ?: false
        collector.emit(dismiss)
    }
}
