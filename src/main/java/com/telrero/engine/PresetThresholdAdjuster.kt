/*
 * Nudges one detection threshold per trigger reason, either on a Preset copy or on the stored
 * preference, using the same step size and clamp range for each reason on both paths. adjustPreset
 * works on values and returns a new Preset. adjustLive reads each current setting as the first
 * value of its preference flow, applies the step and writes the result back.
 * supportsNormalFeedback is a separate check against a fixed list of reasons that neither adjust
 * method consults.
 */
package com.telrero.engine

import com.telrero.data.AppPreferences
import com.telrero.data.ConfigDefaults
import com.telrero.data.Preset
import kotlinx.coroutines.flow.first

/**
 * Translates feedback about a trigger reason into a bounded adjustment of the matching
 * threshold, either on a [Preset] or on the corresponding live preference.
 *
 * Every adjusted value is clamped to a fixed range, so repeated adjustments never drift
 * thresholds outside sensible bounds.
 */
object PresetThresholdAdjuster {

    /**
     * Matches only the seven exact, case-sensitive strings listed, so any other spelling returns
     * false.
     */
    fun supportsNormalFeedback(reason: String): Boolean = reason in setOf(
        "RAPID_APP_SWITCHING",
        "REOPEN_LOOP",
        "LONG_SESSION",
        "SCROLL_RATE",
        "COMPULSION",
        "COMBINED",
        "RAPID_UNLOCKS"
    )

    /** Returns a new preset with the one bounded threshold relevant to [reason] nudged by [direction]. */
    fun adjustPreset(preset: Preset, reason: String, direction: Int): Preset = when (reason) {
        "SCREEN_ON_STREAK" -> preset.copy(
            maxScreenOnStreakMinutes = (preset.maxScreenOnStreakMinutes + direction * 5).coerceIn(1, 240)
        )
        "LONG_SESSION" -> preset.copy(
            sessionThresholdMinutes = (preset.sessionThresholdMinutes + direction).coerceIn(1, 120)
        )
        "DAILY_SCREEN_ON_LIMIT" -> preset.copy(
            maxScreenOnMinutesDaily = (preset.maxScreenOnMinutesDaily + direction * 15).coerceIn(30, 1440)
        )
        "RAPID_APP_SWITCHING" -> preset.copy(
            switchThreshold = (preset.switchThreshold + direction).coerceIn(2, 30)
        )
        "SCROLL_RATE", "COMPULSION" -> preset.copy(
            scrollHardTriggerEventsPerMin = (preset.scrollHardTriggerEventsPerMin + direction * 5).coerceIn(5, 300)
        )
        "REOPEN_LOOP" -> preset.copy(
            reopenCount = (preset.reopenCount + direction).coerceIn(1, 15)
        )
        "RAPID_UNLOCKS" -> preset.copy(
            unlockBurstThreshold = (preset.unlockBurstThreshold + direction).coerceIn(ConfigDefaults.UNLOCK_BURST_THRESHOLD_MIN, ConfigDefaults.UNLOCK_BURST_THRESHOLD_MAX),
            // The window moves opposite to the count threshold. Clamped 10..300s.
            unlockBurstWindowSeconds = (preset.unlockBurstWindowSeconds - direction * 10).coerceIn(ConfigDefaults.UNLOCK_BURST_WINDOW_MIN, ConfigDefaults.UNLOCK_BURST_WINDOW_MAX)
        )
        "COMBINED" -> preset.copy(
            riskThreshold = (preset.riskThreshold + direction * 0.05f).coerceIn(0.1f, 0.95f)
        )
        else -> preset
    }

    /**
     * The step is direction multiplied by the reason's unit and is then clamped, so direction need
     * not be ±1. For example, direction 3 on DAILY_SCREEN_ON_LIMIT moves the limit by 45 minutes,
     * and riskThreshold 0.92 with direction 1 gives 0.97, which is clamped to 0.95.
     */
    suspend fun adjustLive(prefs: AppPreferences, reason: String, direction: Int) {
        // There is no else branch, so an unrecognised reason reads and writes nothing.
        when (reason) {
            "SCREEN_ON_STREAK" -> prefs.setMaxScreenOnStreakMinutes(
                (prefs.maxScreenOnStreakMinutes.first() + direction * 5).coerceIn(1, 240)
            )
            "LONG_SESSION" -> prefs.setSessionThresholdMinutes(
                (prefs.sessionThresholdMinutes.first() + direction).coerceIn(1, 120)
            )
            "DAILY_SCREEN_ON_LIMIT" -> prefs.setMaxScreenOnMinutesDaily(
                (prefs.maxScreenOnMinutesDaily.first() + direction * 15).coerceIn(30, 1440)
            )
            "RAPID_APP_SWITCHING" -> prefs.setSwitchThreshold(
                (prefs.switchThreshold.first() + direction).coerceIn(2, 30)
            )
            "SCROLL_RATE", "COMPULSION" -> prefs.setScrollTriggerEventsPerMin(
                (prefs.scrollTriggerEventsPerMin.first() + direction * 5).coerceIn(5, 300)
            )
            "REOPEN_LOOP" -> prefs.setReopenCountThreshold(
                (prefs.reopenCountThreshold.first() + direction).coerceIn(1, 15)
            )
            "RAPID_UNLOCKS" -> {
                // The count moves with direction while the window moves against it by ten seconds
                // per step. For example, direction 1 turns threshold 4 and window 60 into 5 and
                // 50.
                prefs.setUnlockBurstThreshold(
                    (prefs.unlockBurstThreshold.first() + direction).coerceIn(ConfigDefaults.UNLOCK_BURST_THRESHOLD_MIN, ConfigDefaults.UNLOCK_BURST_THRESHOLD_MAX)
                )
                // This is written as a separate call after the count, and each value is clamped on
                // its own, so one can sit at its bound while the other still changes.
                prefs.setUnlockBurstWindowSeconds(
                    (prefs.unlockBurstWindowSeconds.first() - direction * 10).coerceIn(ConfigDefaults.UNLOCK_BURST_WINDOW_MIN, ConfigDefaults.UNLOCK_BURST_WINDOW_MAX)
                )
            }
            "COMBINED" -> prefs.setRiskThreshold(
                (prefs.riskThreshold.first() + direction * 0.05f).coerceIn(0.1f, 0.95f)
            )
        }
    }
}
