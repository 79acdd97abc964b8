/*
 * Each collect call starts a new collection of the Preferences flow, and every snapshot goes
 * through the scroll-direction collector as a String.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppPreferencesScrollDirectionFlow(
  private val upstream: Flow<Preferences>
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    upstream.collect(AppPreferencesScrollDirectionCollector(collector))
  }
}
