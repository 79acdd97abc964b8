/*
 * Reads the scroll-detection flag from each Preferences snapshot and passes it to the downstream
 * collector.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream Preferences to Boolean
 */
internal class AppPreferencesScrollDetectionCollector(
  private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
  override suspend fun emit(prefs: Preferences) {
    // A missing key and a stored false both emit false.
    downstream.emit(prefs[AppPreferences.KEY_SCROLL_DETECTION_ENABLED] ?: false)
  }
}
