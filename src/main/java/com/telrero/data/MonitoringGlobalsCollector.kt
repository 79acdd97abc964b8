/*
 * Builds a Preferences collector that rebuilds the whole MonitoringGlobals settings object from
 * each snapshot and passes it downstream. Each setting falls back to a fixed default when its key
 * is missing, and verbose logging defaults to the build's debug flag.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import com.telrero.BuildConfig
import kotlinx.coroutines.flow.FlowCollector
import kotlin.ranges.coerceIn

/**
 * The arguments are positional, so their order must match the MonitoringGlobals constructor. The
 * decay factor is clamped, so a stored 0.85 becomes 0.90, while an absent one gives 0.98.
 */
internal fun monitoringGlobalsCollector(collector: FlowCollector<MonitoringGlobals>) =
    FlowCollector<Preferences> { p ->
        collector.emit(
            MonitoringGlobals(
                (p[AppPreferences.KEY_SESSION_DECAY_FACTOR] ?: 0.98f).coerceIn(0.90f, 1.0f),
                p[AppPreferences.KEY_DISMISS_BLOCK_ON_PRESET_CHANGE] ?: false,
                p[AppPreferences.KEY_SILENCE_DURING_BLOCK] ?: false,
                p[AppPreferences.KEY_PAUSE_MEDIA_ON_BLOCK] ?: true,
                p[AppPreferences.KEY_FULL_AIRPLANE_DURING_BLOCK] ?: false,
                p[AppPreferences.KEY_TOAST_USAGE_WARNINGS] ?: true,
                p[AppPreferences.KEY_BOUNCE_FILTER_ENABLED] ?: true,
                p[AppPreferences.KEY_BOUNCE_THRESHOLD_SECONDS] ?: 90,
                p[AppPreferences.KEY_WHITELIST] ?: AppPreferences.DEFAULT_WHITELIST,
                p[AppPreferences.KEY_DAILY_LOCK_COUNT] ?: 0,
                p[AppPreferences.KEY_COMPULSION_W1] ?: 0.15f,
                p[AppPreferences.KEY_COMPULSION_W2] ?: 1.5f,
                p[AppPreferences.KEY_COMPULSION_W3] ?: 0.3f,
                p[AppPreferences.KEY_COMPULSION_BIAS] ?: -2.5f,
                p[AppPreferences.KEY_MANUAL_FLAG_STARTS_BLOCK] ?: true,
                p[AppPreferences.KEY_VERBOSE_LOGS] ?: BuildConfig.DEBUG
            )
        )
    }
