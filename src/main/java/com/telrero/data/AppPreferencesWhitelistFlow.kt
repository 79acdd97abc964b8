/*
 * Each collect call starts a new collection of the Preferences flow, and every snapshot goes
 * through the whitelist collector as a Set<String>.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppPreferencesWhitelistFlow(
  private val upstream: Flow<Preferences>
) : Flow<Set<String>> {
  override suspend fun collect(collector: FlowCollector<Set<String>>) {
    upstream.collect(AppPreferencesWhitelistCollector(collector))
  }
}
