/*
 * Maps every upstream Preferences snapshot to the escalation multiplier, defaulting an absent key
 * and raising any value below ESCALATION_MULTIPLIER_MIN up to that floor.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EscalationMultiplierFlow(private val upstream: Flow<Preferences>) : Flow<Float> {
  override suspend fun collect(collector: FlowCollector<Float>) {
    // Each collect call wraps the downstream collector anew, so every subscriber runs its own
    // upstream collection.
    upstream.collect(object : FlowCollector<Preferences> {
      override suspend fun emit(value: Preferences) {
        // A missing key gives 2.0; stored values below 1.0 are raised, e.g. 0.5 becomes 1.0, 3.0
        // stays.
        collector.emit((value[AppPreferences.KEY_ESCALATION_MULTIPLIER] ?: ConfigDefaults.ESCALATION_MULTIPLIER).coerceAtLeast(ConfigDefaults.ESCALATION_MULTIPLIER_MIN))
      }
    })
  }
}
