/*
 * Reads the scroll score weight from each Preferences snapshot and passes it to the downstream
 * collector.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream Preferences to Float
 */
internal class AppPreferencesScrollScoreWeightCollector(
  private val downstream: FlowCollector<Float>
) : FlowCollector<Preferences> {
  override suspend fun emit(prefs: Preferences) {
    // A missing key emits 0.2f; a stored weight passes through with no range check.
    downstream.emit(prefs[AppPreferences.KEY_SCROLL_SCORE_WEIGHT] ?: 0.2f)
  }
}
