/*
 * Each collect call starts a new collection of the Preferences flow, and every snapshot goes
 * through the scroll-detection collector as a Boolean.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppPreferencesScrollDetectionFlow(
  private val upstream: Flow<Preferences>
) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(AppPreferencesScrollDetectionCollector(collector))
  }
}
