/*
 * Each collect call starts a new collection of the Preferences flow, and every snapshot goes
 * through the score-weight collector as a Float.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppPreferencesScrollScoreWeightFlow(
  private val upstream: Flow<Preferences>
) : Flow<Float> {
  override suspend fun collect(collector: FlowCollector<Float>) {
    upstream.collect(AppPreferencesScrollScoreWeightCollector(collector))
  }
}
