/*
 * Forwards the compulsion W2 weight from every preference snapshot to the wrapped collector.
 */
package com.telrero.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Collector<Float>: compulsion W2 (1.5 when unset). */
class CompulsionW2Collector(
    private val collector: FlowCollector<Float>
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // An unset key yields 1.5, so downstream never sees null.
        val w2 = prefs[AppPreferences.KEY_COMPULSION_W2] ?: 1.5f
        collector.emit(w2)
    }
}
