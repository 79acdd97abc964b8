/*
 * Maps every preference snapshot emitted upstream to the escalation setting, one Boolean per
 * snapshot; the upstream is collected only when something downstream collects.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EscalationEnabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(object : FlowCollector<Preferences> {
      override suspend fun emit(value: Preferences) {
        // An absent key reads as off.
        collector.emit(value[AppPreferences.KEY_ESCALATION_ENABLED] ?: false)
      }
    })
  }
}
