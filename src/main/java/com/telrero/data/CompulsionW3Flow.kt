/*
 * Maps each preferences snapshot from the source flow to the stored compulsion W3 float.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CompulsionW3Flow(
    private val source: Flow<Preferences>,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        source.collect { prefs ->
            val v = prefs[AppPreferences.KEY_COMPULSION_W3]
            // A missing key emits 0.3f; a stored value is emitted as it is, with no range limit.
            collector.emit(v ?: 0.3f)
        }
    }
}
