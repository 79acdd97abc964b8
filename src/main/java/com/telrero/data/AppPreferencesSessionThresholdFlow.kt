/*
 * Each collect call starts a new collection of the Preferences flow, and every snapshot goes
 * through the session-threshold collector as an Int.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppPreferencesSessionThresholdFlow(
  private val upstream: Flow<Preferences>
) : Flow<Int> {
  override suspend fun collect(collector: FlowCollector<Int>) {
    upstream.collect(AppPreferencesSessionThresholdCollector(collector))
  }
}
