package com.telrero.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Collector<Boolean>：プリセット変更時にブロックを解除するか（未設定時は false）。 */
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
