/*
 * Reads the session threshold from each Preferences snapshot and passes it to the downstream
 * collector.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream Preferences to Int
 */
internal class AppPreferencesSessionThresholdCollector (
  private val downstream: FlowCollector<Int>
) : FlowCollector<Preferences> {
  override suspend fun emit(prefs: Preferences) {
    // A missing key emits 10; a stored zero or negative value passes through unchanged.
    downstream.emit(prefs[AppPreferences.KEY_SESSION_THRESHOLD_MINUTES] ?: 10)
  }
}
