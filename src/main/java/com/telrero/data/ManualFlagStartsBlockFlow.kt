/*
 * Maps every upstream preference snapshot to the manual-flag-starts-block setting, emitting once
 * per snapshot without skipping repeats of the same value.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Reads the manual-flag-starts-block setting; defaults to enabled. */
internal class ManualFlagStartsBlockFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(object : FlowCollector<Preferences> {
      override suspend fun emit(value: Preferences) {
        // Unlike the escalation flag, an unset key yields true.
        collector.emit(value[AppPreferences.KEY_MANUAL_FLAG_STARTS_BLOCK] ?: true)
      }
    })
  }
}
