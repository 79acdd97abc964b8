/*
 * Reads the scroll-direction filter string from each Preferences snapshot and passes it to the
 * downstream collector.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream Preferences to String
 */
internal class AppPreferencesScrollDirectionCollector(
  private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
  override suspend fun emit(prefs: Preferences) {
    // A missing key emits "VERTICAL_ONLY"; any stored string passes through without a check.
    downstream.emit(prefs[AppPreferences.KEY_SCROLL_DIRECTION_FILTER] ?: "VERTICAL_ONLY")
  }
}
