/*
 * Forwards the compulsion W1 weight from every preference snapshot to the wrapped collector.
 */
package com.telrero.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Collector<Float>: compulsion W1 (0.15 when unset). */
class CompulsionW1Collector(
    private val collector: FlowCollector<Float>
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // An unset key yields 0.15, never null.
        val w1 = prefs[AppPreferences.KEY_COMPULSION_W1] ?: 0.15f
        collector.emit(w1)
    }
}
