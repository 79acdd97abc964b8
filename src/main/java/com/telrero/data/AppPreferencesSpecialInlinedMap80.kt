package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import com.telrero.BuildConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Reads the verbose-logs setting; debug builds default to enabled. */
internal class AppPreferencesSpecialInlinedMap80(private val upstream: Flow<Preferences>) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    upstream.collect(object : FlowCollector<Preferences> {
      override suspend fun emit(value: Preferences) {
      val preferences = value
      // A stored value wins in any build; only an absent key falls back to the build type, false
      // in release.
      val emit = preferences[AppPreferences.KEY_VERBOSE_LOGS] ?: BuildConfig.DEBUG
      collector.emit(emit)
      }
    })
  }
}
