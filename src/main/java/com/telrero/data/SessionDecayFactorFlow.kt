/*
 * Maps each preferences snapshot to the session decay factor, kept between 0.9 and 1.0.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SessionDecayFactorFlow(
    private val source: Flow<Preferences>,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        // A missing key gives 0.98f; then a stored 1.2f emits 1.0f, and 0.5f emits 0.9f.
        source.collect { prefs ->
            collector.emit((prefs[AppPreferences.KEY_SESSION_DECAY_FACTOR] ?: 0.98f).coerceIn(0.9f, 1.0f))
        }
    }
}
