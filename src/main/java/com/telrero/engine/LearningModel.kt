package com.telrero.engine

import com.telrero.data.BaselineSnapshot
import com.telrero.data.ConfigDefaults
import com.telrero.data.Preset
import com.telrero.data.db.InterventionLog
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Learned-baseline model: walks a stream of feedback votes and adjusts the
 * baseline thresholds accordingly.
 *
 * Direction convention: `direction = +1` raises the threshold (TOO_SOON),
 * `-1` lowers it (TOO_LATE), `0` (JUST_RIGHT) resets momentum. Missed
 * interventions (`MISSED`) and manual flags (`MANUAL_FLAG`) vote `-1`.
 *
 * - **Two-phase pace**: `LEARNING` votes ramp with momentum, `ACTIVE` votes
 *   accumulate a carry at [ACTIVE_GAIN] and step on whole units.
 * - **Weighted votes** ([LearningWeekLearner.feedbackWeight]).
 * - **Soft safety clamp** (0.5x..2x of a base snapshot), `ACTIVE` only.
 * - **Manual flags** move the threshold toward the reported value (one-step
 *   fallback when the observed value is unusable).
 *
 * With `excludeDaily`, the daily screen-on limit is left out of the walk
 * because the adaptive-goal layer owns it.
 */
object LearningModel {

    enum class Phase { LEARNING, ACTIVE }

    /**
     * Learnable reasons: only these threshold reasons move the baseline.
     * COMPULSION folds into the same threshold as SCROLL_RATE (see [canonical]).
     */
    val LEARNABLE_REASONS = setOf(
        "RAPID_APP_SWITCHING",
        "CROSS_APP_HOP",
        "REOPEN_LOOP", "LONG_SESSION", "SCROLL_RATE", "COMPULSION",
        "COMBINED", "RAPID_UNLOCKS",
        "DAILY_SCREEN_ON_LIMIT", "SCREEN_ON_STREAK",
    )

    /** Consecutive same-direction LEARNING votes ramp up to 3x. */
    const val MAX_MOMENTUM = 3

    /**
     * Gain for ACTIVE-phase votes: each vote adds `ACTIVE_GAIN * weight` to a
     * per-reason carry, and whole carry units step the threshold.
     */
    const val ACTIVE_GAIN = 0.5f

    /** Vote stream mapped from stored rows, ordered by start time then id. */
    fun votesFrom(rows: List<InterventionLog>): List<Vote> {
        val out = mutableListOf<Vote>()
        // Ties on start time fall back to id, so the vote order and the walk built on it do not
        // change between runs.
        for (row in rows.sortedWith(compareBy({ it.startedAtMs }, { it.id }))) {
            // Context that is missing or not valid JSON counts as no context, and the phase then
            // falls back to a default.
            val ctx = row.contextJson?.let { runCatching { JSONObject(it) }.getOrNull() }
            val ctxPhase = when (ctx?.optString("phase")) {
                "LEARNING" -> Phase.LEARNING
                "ACTIVE" -> Phase.ACTIVE
                else -> null
            }
            when (row.kind) {
                // Manual flag: each learnable entry in `targets` becomes its
                // own vote; rows without targets fall back to the row's own
                // reason and observed value.
                "MANUAL_FLAG" -> {
                    // A manual flag whose context carries no phase is treated as ACTIVE.
                    val phase = ctxPhase ?: Phase.ACTIVE
                    val targets = ctx?.optJSONArray("targets")
                    // When `targets` is present but none of its entries is learnable, no vote is
                    // made and the row's own reason is not used as a fallback.
                    if (targets != null && targets.length() > 0) {
                        for (i in 0 until targets.length()) {
                            // Entries that are not JSON objects are skipped.
                            val t = targets.optJSONObject(i) ?: continue
                            val reason = t.optString("reason")
                            if (reason in LEARNABLE_REASONS) {
                                out.add(
                                    Vote(
                                        atMs = row.startedAtMs,
                                        reason = reason,
                                        direction = -1,
                                        weight = 1f,
                                        phase = phase,
                                        source = SOURCE_MANUAL_FLAG,
                                        // As for rows below: a value that is not a positive
                                        // number means none, and the vote falls back to one step.
                                        observed = if (t.has("observed")) {
                                            t.optDouble("observed").takeIf { it > 0.0 }
                                        } else null,
                                    ),
                                )
                            }
                        }
                    } else if (row.reason in LEARNABLE_REASONS) {
                        // A zero or negative stored value means no observed value, so this vote
                        // later falls back to a single step.
                        out.add(
                            Vote(
                                atMs = row.startedAtMs,
                                reason = row.reason,
                                direction = -1,
                                weight = 1f,
                                phase = phase,
                                source = SOURCE_MANUAL_FLAG,
                                observed = row.observedValue?.takeIf { it > 0.0 },
                            )
                        )
                    }
                    // Manual-flag and missed rows never go on to the feedback path, even when they
                    // carry feedback.
                    continue
                }
                "MISSED" -> {
                    if (row.reason in LEARNABLE_REASONS) {
                        out.add(
                            Vote(
                                atMs = row.startedAtMs,
                                reason = row.reason,
                                direction = -1,
                                weight = 1f,
                                phase = ctxPhase ?: Phase.ACTIVE,
                                source = SOURCE_MISSED,
                            ),
                        )
                    }
                    continue
                }
            }
            // Rows with no feedback produce no vote. An unknown feedback string is dropped by the
            // `else -> continue` below.
            val feedback = row.feedback ?: continue
            if (row.reason !in LEARNABLE_REASONS) continue
            val direction = when (feedback) {
                "TOO_SOON" -> 1
                "JUST_RIGHT" -> 0
                "TOO_LATE" -> -1
                else -> continue
            }
            // An explicit context phase wins. Otherwise only rows of kind LEARNING vote as
            // LEARNING.
            out.add(
                Vote(
                    atMs = row.startedAtMs,
                    reason = row.reason,
                    direction = direction,
                    weight = LearningWeekLearner.feedbackWeight(row),
                    phase = ctxPhase ?: if (row.kind == "LEARNING") Phase.LEARNING else Phase.ACTIVE,
                )
            )
        }
        return out
    }

    /** One feedback signal. For feedback votes `weight` is [LearningWeekLearner.feedbackWeight]. */
    data class Vote(
        val atMs: Long,
        val reason: String,
        val direction: Int,
        val weight: Float,
        val phase: Phase,
        /** Provenance for the trace: feedback tap / missed / manual flag. */
        val source: String = SOURCE_FEEDBACK,
        /** Manual-flag observed value, if known. */
        val observed: Double? = null,
    )

    /** Vote-trace `source` values ([Vote.source]). */
    const val SOURCE_FEEDBACK = "FEEDBACK"
    const val SOURCE_MISSED = "MISSED"
    const val SOURCE_MANUAL_FLAG = "MANUAL_FLAG"

    /** Per-reason walk state threaded through [compute]: momentum run + fractional carry. */
    private class ReasonState(
        var carry: Float = 0f,
        var run: Int = 0,
        var lastDirection: Int = 0,
    )

    /** Result of walking a vote stream: the adjusted baseline plus a trace (one line per relevant vote). */
    data class Result(val values: BaselineSnapshot, val trace: List<String>)

    /**
     * Walks the votes in time order from [anchor] and returns a new snapshot. Per-reason state
     * starts fresh on every call. [clampBase] turns on the soft clamp for ACTIVE votes.
     */
    fun compute(
        anchor: BaselineSnapshot,
        votes: List<Vote>,
        excludeDaily: Boolean = false,
        clampBase: BaselineSnapshot? = null,
    ): Result {
        var v = anchor
        val trace = mutableListOf<String>()
        val states = mutableMapOf<String, ReasonState>()
        /**
         * `sortedBy` is stable, so votes with the same time keep the input order, which
         * [votesFrom] sets by id.
         */
        for (vote in votes.sortedBy { it.atMs }) {
            val reason = canonical(vote.reason)
            if (reason !in LEARNABLE_REASONS) continue
            // The adaptive goal owns the daily limit: its votes are skipped.
            if (excludeDaily && reason == "DAILY_SCREEN_ON_LIMIT") {
                trace.add("skip ${vote.atMs} ${reason} (daily limit owned by adaptive goal)")
                continue
            }
            // State is keyed by the canonical reason, so COMPULSION and SCROLL_RATE share one run
            // and one carry.
            val state = states.getOrPut(reason) { ReasonState() }
            val before = get(v, reason)
            if (vote.direction == 0) {
                // LEARNING confirmation restarts momentum; ACTIVE halves the carry.
                if (vote.phase == Phase.LEARNING) {
                    state.run = 0
                    state.carry = 0f
                } else {
                    // A pending carry fades rather than vanishing: 0.5 becomes 0.25, so two more
                    // same-direction ACTIVE votes are needed before it steps.
                    state.carry *= 0.5f
                }
                trace.add("${vote.atMs} ${reason} RIGHT phase=${vote.phase} value=${fmt(before)} (momentum reset)")
            } else {
                // Manual flags skip the carry entirely. Recording -1 means a following LEARNING
                // vote keeps its run only if it also points down.
                if (vote.source == SOURCE_MANUAL_FLAG) {
                    // Manual flag: move toward the reported value instead of the
                    // generic one-step nudge, and reset momentum.
                    v = applyManualFlag(v, reason, vote)
                    state.run = 0
                    state.carry = 0f
                    state.lastDirection = -1
                } else {
                    val gain = if (vote.phase == Phase.LEARNING) {
                        // Escalate only while consecutive votes agree; a direction change restarts at 1x.
                        if (vote.direction != state.lastDirection) {
                            state.run = 0
                            state.carry = 0f
                        }
                        // Momentum by run length: runs 1 and 2 give 1x, runs 3 and 4 give 2x, and
                        // run 5 and later give 3x (capped by MAX_MOMENTUM).
                        state.run++
                        val momentum = (1 + (state.run - 1) / 2).coerceAtMost(MAX_MOMENTUM)
                        // Every LEARNING vote moves at least one whole step.
                        (vote.weight * momentum).coerceAtLeast(1f)
                    } else {
                        // ACTIVE votes keep their carry across a change of direction. With weight
                        // 1, a +0.5 followed by a -0.5 cancels out with no step.
                        vote.weight * ACTIVE_GAIN
                    }
                    state.carry += vote.direction * gain
                    state.lastDirection = vote.direction
                    // With weight 1 in ACTIVE, the first vote leaves a carry of 0.5 and no step.
                    // The second brings it to 1.0, which makes one step.
                    val steps = state.carry.toInt() // truncate toward zero: whole steps only
                    if (steps != 0) {
                        // The fraction is kept with its sign. A carry of 1.5 steps once and leaves
                        // 0.5; a carry of -1.5 steps -1 and leaves -0.5.
                        state.carry -= steps
                        v = step(v, reason, steps)
                    }
                }
                // Only the voted reason is clamped. This also applies after a manual flag, so a
                // flag can pull a threshold no lower than 0.5x of the base.
                if (vote.phase == Phase.ACTIVE && clampBase != null) v = softClamp(v, reason, clampBase)
                val after = get(v, reason)
                trace.add(
                    "${vote.atMs} $reason ${vote.source} dir=${vote.direction} " +
                        "w=${fmt(vote.weight.toDouble())} phase=${vote.phase} ${fmt(before)}→${fmt(after)}"
                )
            }
        }
        return Result(v, trace)
    }

    /**
     * Apply learned baseline values onto the preset.
     *
     * @param excludeDaily true when the adaptive-goal layer owns the daily
     *   limit: the preset keeps its own daily value.
     */
    fun applyToPreset(preset: Preset, learned: BaselineSnapshot, excludeDaily: Boolean): Preset =
        preset.copy(
            switchThreshold = learned.switchThreshold,
            reopenCount = learned.reopenCount,
            sessionThresholdMinutes = learned.sessionThresholdMinutes,
            maxScreenOnMinutesDaily =
                if (excludeDaily) preset.maxScreenOnMinutesDaily else learned.maxScreenOnMinutesDaily,
            riskThreshold = learned.riskThreshold,
            scrollHardTriggerEventsPerMin = learned.scrollHardTriggerEventsPerMin,
            unlockBurstThreshold = learned.unlockBurstThreshold,
            unlockBurstWindowSeconds = learned.unlockBurstWindowSeconds,
            maxScreenOnStreakMinutes = learned.maxScreenOnStreakMinutes,
            hopDistinctApps = learned.hopDistinctApps,
        )

    /**
     * COMPULSION and SCROLL_RATE drive the same threshold, so votes on both
     * share one key and one momentum counter.
     */
    fun canonical(reason: String): String = when (reason) {
        "COMPULSION" -> "SCROLL_RATE"
        else -> reason
    }

    /**
     * Unknown reasons read as 0.0. Every field is widened to Double so callers can compare
     * thresholds of mixed types.
     */
    fun get(v: BaselineSnapshot, reason: String): Double =
        when (canonical(reason)) {
            "RAPID_APP_SWITCHING" -> v.switchThreshold.toDouble()
            "CROSS_APP_HOP" -> v.hopDistinctApps.toDouble()
            "REOPEN_LOOP" -> v.reopenCount.toDouble()
            "LONG_SESSION" -> v.sessionThresholdMinutes.toDouble()
            "SCROLL_RATE" -> v.scrollHardTriggerEventsPerMin.toDouble()
            "COMBINED" -> v.riskThreshold.toDouble()
            "RAPID_UNLOCKS" -> v.unlockBurstThreshold.toDouble()
            "DAILY_SCREEN_ON_LIMIT" -> v.maxScreenOnMinutesDaily.toDouble()
            "SCREEN_ON_STREAK" -> v.maxScreenOnStreakMinutes.toDouble()
            else -> 0.0
        }

    /** Move one tracker threshold by [steps] whole steps, each clamped to its range. */
    fun step(v: BaselineSnapshot, reason: String, steps: Int): BaselineSnapshot {
        if (steps == 0) return v
        // A disabled (0) daily or streak limit is never enabled by a vote.
        if (canonical(reason) == "DAILY_SCREEN_ON_LIMIT" && v.maxScreenOnMinutesDaily <= 0) return v
        if (canonical(reason) == "SCREEN_ON_STREAK" && v.maxScreenOnStreakMinutes <= 0) return v
        val sign = if (steps > 0) 1 else -1
        var value = v
        // Steps are applied one at a time, so percentage deltas compound. For example,
        // LONG_SESSION at 60 moved up twice goes 60 → 69 (delta 9) → 79 (delta 10).
        repeat(abs(steps)) {
            value = when (canonical(reason)) {
                "RAPID_APP_SWITCHING" -> value.copy(
                    switchThreshold = (value.switchThreshold + sign).coerceIn(2, 40),
                )
                "CROSS_APP_HOP" -> value.copy(
                    hopDistinctApps = (value.hopDistinctApps + sign).coerceIn(ConfigDefaults.HOP_DISTINCT_APPS_MIN, ConfigDefaults.HOP_DISTINCT_APPS_MAX),
                )
                "REOPEN_LOOP" -> value.copy(
                    reopenCount = (value.reopenCount + sign).coerceIn(1, 15),
                )
                "LONG_SESSION" -> {
                    // A step is 15% of the current value, at least 1. For example, 60 minutes
                    // moves by 9 either way.
                    val delta = (value.sessionThresholdMinutes * 0.15f).roundToInt().coerceAtLeast(1)
                    value.copy(
                        sessionThresholdMinutes = (value.sessionThresholdMinutes + sign * delta).coerceIn(1, 180),
                    )
                }
                "SCROLL_RATE" -> {
                    // A step is 12% of the current value, at least 5. For example, 100 moves by
                    // 12, and 20 moves by 5.
                    val delta = (value.scrollHardTriggerEventsPerMin * 0.12f).roundToInt().coerceAtLeast(5)
                    value.copy(
                        scrollHardTriggerEventsPerMin =
                            (value.scrollHardTriggerEventsPerMin + sign * delta).coerceIn(5, 400),
                    )
                }
                // Combined risk threshold: nudge by a fixed 0.05 step, kept
                // inside 0.1..0.95.
                "COMBINED" -> value.copy(
                    riskThreshold = roundRisk(value.riskThreshold + sign * 0.05f),
                )
                "RAPID_UNLOCKS" -> {
                    // A raised threshold comes with a window 10 s shorter, and the reverse when
                    // lowered. Each value is clamped on its own.
                    val thresholdDelta = sign
                    // The burst window moves opposite to the threshold.
                    val windowDelta = -sign * 10
                    value.copy(
                        unlockBurstThreshold = (value.unlockBurstThreshold + thresholdDelta).coerceIn(ConfigDefaults.UNLOCK_BURST_THRESHOLD_MIN, ConfigDefaults.UNLOCK_BURST_THRESHOLD_MAX),
                        unlockBurstWindowSeconds = (value.unlockBurstWindowSeconds + windowDelta).coerceIn(ConfigDefaults.UNLOCK_BURST_WINDOW_MIN, ConfigDefaults.UNLOCK_BURST_WINDOW_MAX),
                    )
                }
                // Screen Time values use larger fixed steps.
                "DAILY_SCREEN_ON_LIMIT" -> value.copy(
                    maxScreenOnMinutesDaily = (value.maxScreenOnMinutesDaily + sign * 15).coerceIn(30, 1440),
                )
                "SCREEN_ON_STREAK" -> value.copy(
                    maxScreenOnStreakMinutes = (value.maxScreenOnStreakMinutes + sign * 5).coerceIn(1, 240),
                )
                else -> value
            }
        }
        return value
    }

    /**
     * Rounds to two decimals before clamping, so float drift such as 0.35 + 0.05 is stored as 0.4.
     */
    private fun roundRisk(value: Float): Float =
        ((value * 100f).roundToInt() / 100f).coerceIn(0.1f, 0.95f)

    /** Snapshot with [reason]'s threshold set to [observed], clamped to its range. */
    private fun thresholdAtObserved(v: BaselineSnapshot, reason: String, observed: Double): BaselineSnapshot =
        when (canonical(reason)) {
            "RAPID_APP_SWITCHING" ->
                v.copy(switchThreshold = observed.toInt().coerceIn(2, 40))
            "CROSS_APP_HOP" ->
                v.copy(hopDistinctApps = observed.toInt().coerceIn(ConfigDefaults.HOP_DISTINCT_APPS_MIN, ConfigDefaults.HOP_DISTINCT_APPS_MAX))
            "REOPEN_LOOP" ->
                v.copy(reopenCount = observed.toInt().coerceIn(1, 15))
            "LONG_SESSION" ->
                v.copy(sessionThresholdMinutes = observed.toInt().coerceIn(1, 180))
            "SCROLL_RATE" ->
                v.copy(scrollHardTriggerEventsPerMin = observed.toInt().coerceIn(5, 400))
            "COMBINED" ->
                v.copy(riskThreshold = roundRisk(observed.toFloat()))
            "RAPID_UNLOCKS" ->
                v.copy(unlockBurstThreshold = observed.toInt().coerceIn(ConfigDefaults.UNLOCK_BURST_THRESHOLD_MIN, ConfigDefaults.UNLOCK_BURST_THRESHOLD_MAX))
            "DAILY_SCREEN_ON_LIMIT" ->
                v.copy(maxScreenOnMinutesDaily = observed.toInt().coerceIn(30, 1440))
            "SCREEN_ON_STREAK" ->
                v.copy(maxScreenOnStreakMinutes = observed.toInt().coerceIn(1, 240))
            else -> v
        }

    /**
     * Apply one manual flag: LEARNING moves straight to the observed value,
     * ACTIVE moves halfway to it. Falls back to a single step when there is no
     * observed value, when it is not below the current value, or when halfway
     * would not go past one step.
     */
    private fun applyManualFlag(v: BaselineSnapshot, reason: String, vote: Vote): BaselineSnapshot {
        val current = get(v, reason)
        // Computed up front because it is the fallback for several of the exits below.
        val oneStep = step(v, reason, -1)
        val observed = vote.observed ?: return oneStep
        val atObserved = thresholdAtObserved(v, reason, observed)
        val proposed = get(atObserved, reason)
        // For example, at 20 switches an observation of 25 only steps to 19.
        if (proposed >= current) return oneStep
        if (vote.phase == Phase.LEARNING) return atObserved
        val oneStepValue = get(oneStep, reason)
        // For example, ACTIVE at 20 with an observation of 10: the halfway point 15 is below the
        // one-step value 19, so the result is 15. With an observation of 18, the halfway point 19
        // is not below 19, so it steps to 19. Integer fields truncate, so 15.5 becomes 15.
        val halfway = (current + proposed) / 2.0
        return if (halfway < oneStepValue) thresholdAtObserved(v, reason, halfway) else oneStep
    }

    /**
     * Keeps the voted threshold within 0.5x..2x of [base], never below the reason's hard minimum.
     */
    private fun softClamp(v: BaselineSnapshot, reason: String, base: BaselineSnapshot): BaselineSnapshot {
        val min = ConfigDefaults.ACTIVE_LEARNING_MIN_FACTOR
        val max = ConfigDefaults.ACTIVE_LEARNING_MAX_FACTOR
        fun clamp(value: Int, b: Int, floor: Int): Int {
            // A base of zero or less leaves the value unclamped, so a disabled base limits
            // nothing.
            if (b <= 0) return value
            // For example, a base of 10 switches gives 5..20. A base of 3 gives 1.5, rounded to 2,
            // which the floor keeps at 2.
            val lo = (b * min).roundToInt().coerceAtLeast(floor)
            // Raised to `lo` so the range stays valid when the floor pushes `lo` above twice the
            // base.
            val hi = (b * max).roundToInt().coerceAtLeast(lo)
            return value.coerceIn(lo, hi)
        }
        return when (canonical(reason)) {
            "RAPID_APP_SWITCHING" -> v.copy(switchThreshold = clamp(v.switchThreshold, base.switchThreshold, 2))
            "CROSS_APP_HOP" -> v.copy(hopDistinctApps = clamp(v.hopDistinctApps, base.hopDistinctApps, ConfigDefaults.HOP_DISTINCT_APPS_MIN))
            "REOPEN_LOOP" -> v.copy(reopenCount = clamp(v.reopenCount, base.reopenCount, 1))
            "LONG_SESSION" -> v.copy(sessionThresholdMinutes = clamp(v.sessionThresholdMinutes, base.sessionThresholdMinutes, 1))
            "SCROLL_RATE" -> v.copy(scrollHardTriggerEventsPerMin = clamp(v.scrollHardTriggerEventsPerMin, base.scrollHardTriggerEventsPerMin, 5))
            // Combined risk threshold: 0.5x..2x of the base, kept within 0.1..0.95.
            "COMBINED" -> v.copy(
                riskThreshold = v.riskThreshold.coerceIn(
                    (base.riskThreshold * min).coerceAtLeast(0.1f),
                    (base.riskThreshold * max).coerceAtMost(0.95f),
                ),
            )
            "RAPID_UNLOCKS" -> v.copy(unlockBurstThreshold = clamp(v.unlockBurstThreshold, base.unlockBurstThreshold, ConfigDefaults.UNLOCK_BURST_THRESHOLD_MIN))
            "DAILY_SCREEN_ON_LIMIT" ->
                v.copy(maxScreenOnMinutesDaily = clamp(v.maxScreenOnMinutesDaily, base.maxScreenOnMinutesDaily, 30))
            "SCREEN_ON_STREAK" ->
                v.copy(maxScreenOnStreakMinutes = clamp(v.maxScreenOnStreakMinutes, base.maxScreenOnStreakMinutes, 1))
            else -> v
        }
    }

    /**
     * Whole numbers print without decimals. Other values print with two decimals and Locale.US, so
     * the trace always uses '.' whatever the device locale; a float risk of 0.4 prints as 0.40.
     */
    private fun fmt(d: Double): String =
        if (d == d.toLong().toDouble()) d.toLong().toString() else "%.2f".format(Locale.US, d)
}
