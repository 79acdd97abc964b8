/*
 * Reads the whitelist set from each Preferences snapshot and passes it to the downstream
 * collector.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each upstream Preferences to Set<String>
 */
internal class AppPreferencesWhitelistCollector(
  private val downstream: FlowCollector<Set<String>>
) : FlowCollector<Preferences> {
  override suspend fun emit(prefs: Preferences) {
    // Only a missing key falls back to DEFAULT_WHITELIST; a stored empty set is emitted empty.
    downstream.emit(prefs[AppPreferences.KEY_WHITELIST] ?: AppPreferences.DEFAULT_WHITELIST)
  }
}
