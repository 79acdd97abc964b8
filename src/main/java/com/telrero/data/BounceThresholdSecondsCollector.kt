package com.telrero.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/** Collector<Int>：Bounce 閾値（秒、未設定時は 90） */
class BounceThresholdSecondsCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // An absent key gives 90 seconds; stored values pass through unclamped, so zero or
        // negative values reach collectors.
        val seconds = prefs[AppPreferences.KEY_BOUNCE_THRESHOLD_SECONDS] ?: 90
        collector.emit(seconds)
    }
}
