package com.telrero.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Collector<Boolean>: bounce filter on or off (true when unset). */
class BounceFilterEnabledCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // An absent key means enabled; only a stored false turns the filter off.
        val enabled = prefs[AppPreferences.KEY_BOUNCE_FILTER_ENABLED] ?: true
        collector.emit(enabled)
    }
}
