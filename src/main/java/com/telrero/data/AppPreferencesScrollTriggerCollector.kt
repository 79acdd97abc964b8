/*
 * Reads the scroll trigger count from each Preferences snapshot and passes it to the downstream
 * collector.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream Preferences to Int
 */
internal class AppPreferencesScrollTriggerCollector(
  private val downstream: FlowCollector<Int>
) : FlowCollector<Preferences> {
  override suspend fun emit(prefs: Preferences) {
    // A missing key emits 120; a stored zero or negative value passes through unchanged.
    downstream.emit(prefs[AppPreferences.KEY_SCROLL_TRIGGER_EVENTS_PER_MIN] ?: 120)
  }
}
