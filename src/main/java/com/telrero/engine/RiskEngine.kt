/*
 * Combines per-signal scores for app switching or cross-app hops, reopening, session length and
 * scrolling into one weighted score, then decides whether to trigger. updateConfig stores the
 * mode, threshold, scroll weight and scroll compulsion threshold that later evaluate calls read.
 * evaluate triggers on any hard trigger, or on the combined score reaching the mode-capped
 * threshold plus an epsilon. When several conditions hold at once, it picks a single reason by
 * fixed priority.
 */
package com.telrero.engine

import com.telrero.data.AppMode
import com.telrero.data.ConfigDefaults

/**
 * Score model: hard triggers (long session / rapid switching / reopen loop /
 * cross-app hop / scroll override) fire on their own, and the combined score
 * can also trigger when enabled and above the threshold, which is capped per mode.
 *
 * [scrollScoreWeight] controls how readily scrolling drives the overall score.
 */
class RiskEngine(
    private var mode: AppMode = AppMode.NORMAL,
    private var riskThreshold: Float = ConfigDefaults.RISK_THRESHOLD,
    private var scrollScoreWeight: Float = ConfigDefaults.DEFAULT_SCROLL_WEIGHT,
) {
    val compulsionCalculator = CompulsionScoreCalculator()

    /**
     * Holds 0.55 until updateConfig derives it from the scroll hard-trigger rate per minute; only
     * this class can change it.
     */
    var scrollCompulsionThreshold: Float = 0.55f
        private set

    fun updateConfig(
        mode: AppMode,
        threshold: Float,
        scrollScoreWeight: Float,
        scrollHardTriggerEventsPerMin: Int,
    ) {
        this.mode = mode
        riskThreshold = threshold
        this.scrollScoreWeight = scrollScoreWeight.coerceIn(0f, ConfigDefaults.SCROLL_WEIGHT_MAX)
        scrollCompulsionThreshold = ConfigDefaults.scrollCompulsionThreshold(scrollHardTriggerEventsPerMin)
    }

    /**
     * Returns the lower of the configured threshold and the mode's cap, so the mode can only make
     * triggering easier.
     */
    fun effectiveThreshold(): Float =
        minOf(riskThreshold, ConfigDefaults.thresholdCapForMode(mode))

    fun evaluate(
        switchScore: Float,
        reopenScore: Float,
        hardSwitchTriggered: Boolean = false,
        hardReopenTriggered: Boolean,
        sessionMinutes: Float,
        sessionThresholdMinutes: Int,
        hardScrollOverride: Boolean = false,
        compulsionProbability: Float = 0f,
        scrollEventsPerMin: Int = 0,
        scrollHardTriggerEventsPerMin: Int = ConfigDefaults.SCROLL_HARD_TRIGGER_EVENTS_PER_MIN,
        hopScore: Float = 0f,
        hardHopTriggered: Boolean = false,
        combinedEnabled: Boolean = true,
    ): RiskResult {
        val sessionScore = (sessionMinutes / ConfigDefaults.SESSION_SCORE_MAX_MINUTES).coerceIn(0f, 1f)
        // A positive compulsion probability replaces the scroll rate. Otherwise the rate is taken
        // relative to the hard-trigger rate, so 30 events against a trigger of 60 gives 0.5. The
        // divisor is at least 1, so a trigger rate of 0 cannot cause division by zero.
        val scrollScore =
            if (compulsionProbability > 0f) {
                compulsionProbability
            } else {
                (scrollEventsPerMin.toFloat() / scrollHardTriggerEventsPerMin.coerceAtLeast(1)).coerceIn(0f, 1f)
            }
        // Only the stronger of the switch and hop scores is weighted, so the two are never added
        // together.
        val hopDriven = maxOf(switchScore, hopScore)
        val base =
            ConfigDefaults.SWITCH_WEIGHT * hopDriven +
                ConfigDefaults.REOPEN_WEIGHT * reopenScore +
                ConfigDefaults.SESSION_WEIGHT * sessionScore
        // A scroll weight of exactly 0 falls back to the default weight.
        val score =
            base + (if (scrollScoreWeight == 0f) ConfigDefaults.DEFAULT_SCROLL_WEIGHT else scrollScoreWeight) * scrollScore

        // A session threshold of 0 or less disables the long-session trigger.
        val hardSession =
            sessionThresholdMinutes > 0 &&
                sessionMinutes >= sessionThresholdMinutes
        val combinedFires =
            combinedEnabled && score >= effectiveThreshold() + ConfigDefaults.SCORE_EPSILON
        val triggered =
            hardSession ||
                hardScrollOverride ||
                hardSwitchTriggered ||
                hardReopenTriggered ||
                hardHopTriggered ||
                combinedFires
        // The priority order is reopen, hop, switch, scroll, session and then combined, so only
        // the first condition that holds is reported.
        val reason =
            when {
                !triggered -> null
                hardReopenTriggered -> TriggerReason.REOPEN_LOOP
                hardHopTriggered -> TriggerReason.CROSS_APP_HOP
                hardSwitchTriggered -> TriggerReason.RAPID_APP_SWITCHING
                hardScrollOverride -> TriggerReason.SCROLL_RATE
                hardSession -> TriggerReason.LONG_SESSION
                else -> TriggerReason.COMBINED
            }

        // Only the returned score is clamped, while triggering used the unclamped score. The
        // switch and hop scores are both kept separately.
        return RiskResult(
            score = score.coerceIn(0f, 1f),
            triggered = triggered,
            reason = reason,
            switchScore = switchScore,
            reopenScore = reopenScore,
            sessionScore = sessionScore,
            scrollScore = scrollScore,
            hopScore = hopScore,
        )
    }
}
