/*
 * Maps each preferences snapshot from the source flow to the compulsion bias float.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CompulsionBiasFlow(
    private val source: Flow<Preferences>,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        source.collect { prefs ->
            val v = prefs[AppPreferences.KEY_COMPULSION_BIAS]
            // A missing key emits -2.5f; a stored value passes through as is, with no range limit.
            collector.emit(v ?: -2.5f)
        }
    }
}
