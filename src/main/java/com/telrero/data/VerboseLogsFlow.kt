/*
 * Maps each upstream preference snapshot to the verbose-logging setting.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import com.telrero.BuildConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Reads the verbose-logs setting; debug builds default to enabled. */
internal class VerboseLogsFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(object : FlowCollector<Preferences> {
      override suspend fun emit(value: Preferences) {
        // With no stored value, release builds read false; once a value is written, it wins
        // regardless of build type.
        collector.emit(value[AppPreferences.KEY_VERBOSE_LOGS] ?: BuildConfig.DEBUG)
      }
    })
  }
}
