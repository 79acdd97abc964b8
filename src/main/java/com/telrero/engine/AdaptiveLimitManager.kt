package com.telrero.engine

import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.util.Log
import com.telrero.data.AppPreferences
import com.telrero.data.ConfigDefaults
import com.telrero.data.db.AppDatabase
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.first

/**
 * Adaptive screen-time reduction program.
 *
 * A weekly evaluation compares the current daily limit with the screen time
 * actually used on completed days and moves the limit TOWARD the chosen goal.
 * It can also relax the limit toward the user's BASELINE when the goal keeps
 * failing (self-correction), never above the baseline. It only adjusts the
 * daily screen-time limit and keeps that block enabled.
 */
class AdaptiveLimitManager(
    private val context: Context,
    private val prefs: AppPreferences
) {
    /**
     * First activation/re-activation: build a baseline of the normal average
     * screen time and set the starting live limit to at least that (so the user
     * is never pulled below what they already do). Sources, in order:
     *   1. completed DailyStats days from the local tracker (at least 4 needed)
     *   2. UsageStatsManager history (if usage access is granted)
     *   3. fallback: the larger of the current daily limit and the goal + 30 minutes
     */
    suspend fun initializeBaseline(now: Long) {
        val db = AppDatabase.getInstance(context)
        val goal = prefs.getAdaptiveGoalMinutesSync()
        val currentDaily = prefs.maxScreenOnMinutesDaily.first()
        val todayIso = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)

        var baseline = 0
        var source = "fallback_live_or_goal"

        // 1) local DailyStats (completed days with usage only)
        val recent = db.dailyStatsDao().getRecentDaysOnce(7)
        // Today and days with zero screen-on minutes are excluded, so neither an unfinished day
        // nor an idle day lowers the baseline.
        val completed = recent.filter { it.date != todayIso && it.screenOnMinutes > 0 }
        if (completed.size >= ConfigDefaults.ADAPTIVE_MIN_HISTORY_DAYS) {
            // Worked example: 4 days of 100, 110, 90 and 121 minutes average to 105.25, which
            // rounds to 105.
            baseline = completed.map { it.screenOnMinutes }.average().roundToInt()
            source = "daily_stats"
        } else {
            // 2) UsageStatsManager history
            tryQueryUsageStatsBaseline(now)?.let {
                baseline = it
                source = "usage_stats_manager"
            }
        }

        // 3) fallback — current daily limit or goal + cushion, whichever is larger
        if (baseline <= 0) baseline = maxOf(currentDaily, goal + 30)

        // Never drag the live limit DOWN on first activation: start at normal use.
        val start = maxOf(currentDaily, baseline)
        prefs.initializeAdaptiveProgram(baseline, start)
        applyLimitEverywhere(start)
        Log.i(TAG, "ADAPTIVE_BASELINE source=$source baseline=$baseline startingLimit=$start goal=$goal")
    }

    /** Best-effort average daily foreground time (minutes, capped at one day) from
     *  UsageStatsManager over the last 7 days. Returns null if unavailable or
     *  fewer than 2 days of real data. */
    private fun tryQueryUsageStatsBaseline(now: Long): Int? {
        return try {
            val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
                ?: return null
            val horizonMs = 7L * 24 * 60 * 60 * 1000
            val stats: List<UsageStats> = usm.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, now - horizonMs, now
            ) ?: return null
            if (stats.isEmpty()) return null
            val zone = ZoneId.systemDefault()
            val today = LocalDate.now()
            val perDay = LinkedHashMap<LocalDate, Long>()
            for (s in stats) {
                val total = s.totalTimeInForeground
                if (total <= 0) continue
                val dFirst = Instant.ofEpochMilli(s.firstTimeStamp).atZone(zone).toLocalDate()
                val dLast = Instant.ofEpochMilli(s.lastTimeStamp).atZone(zone).toLocalDate()
                val spanDays = ChronoUnit.DAYS.between(dFirst, dLast) + 1
                if (spanDays <= 0) continue
                // A bucket spanning several calendar days is spread evenly across them, with
                // integer division: 180 minutes over 2 days gives 90 minutes to each day.
                val share = total / spanDays
                var d = dFirst
                while (!d.isAfter(dLast)) {
                    // Only days before today are kept, so an unfinished today never lowers the
                    // average.
                    if (d.isBefore(today)) perDay.merge(d, share) { a, b -> a + b }
                    d = d.plusDays(1)
                }
            }
            if (perDay.size < 2) return null
            // Divides by the number of days that had data, not by 7, so days with no usage do not
            // pull the average down.
            val avgMs = perDay.values.sum() / perDay.size
            // The cap keeps overlapping buckets from producing more than one day (1440 minutes).
            val minutes = (avgMs / 60000L).toInt().coerceAtMost(24 * 60)
            if (minutes > 0) minutes else null
        } catch (e: Exception) {
            // Any failure, such as missing usage access, falls through to the fallback baseline.
            null
        }
    }

    /**
     * Run the weekly evaluation if due and apply the new limit. When [force] is
     * true the "due" check is skipped.
     */
    suspend fun maybeEvaluateWeekly(now: Long, force: Boolean = false) {
        if (!prefs.adaptiveEnabledSync) return
        val startedMs = prefs.adaptiveStartedMs.first()
        if (startedMs == 0L) return // baseline not initialized yet
        val goalMinutes = prefs.getAdaptiveGoalMinutesSync()
        if (goalMinutes <= 0) return // safety guard: no goal, no automatic reduction

        // Normal mode (no force) honours the weekly interval. Debug mode shortens
        // it to 30 seconds.
        if (!force) {
            val last = prefs.getAdaptiveLastEvalMsSync()
            val intervalMs = if (prefs.getAdaptiveDebugModeSync()) ConfigDefaults.ADAPTIVE_DEBUG_EVAL_INTERVAL_MS
            else ConfigDefaults.ADAPTIVE_EVAL_INTERVAL_MS
            // A last-evaluation time of 0 means never evaluated, so the first call runs
            // immediately. The interval is 7 days in milliseconds.
            if (last > 0 && now - last < intervalMs) return
        }

        // A stored adaptive limit of 0 means none has been set yet, so the live daily limit is
        // used instead.
        val liveLimit = prefs.getAdaptiveCurrentLimitSync()
            .let { if (it > 0) it else prefs.maxScreenOnMinutesDaily.first() }
        // With no stored baseline, it equals the live limit, so computeDecision can never relax.
        val baseline = prefs.getAdaptiveBaselineMinutesSync().let { if (it > 0) it else liveLimit }

        val db = AppDatabase.getInstance(context)
        val todayIso = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
        // Up to 15 recent days; after dropping today, the most recent 7 are this
        // evaluation's week and the following 7 the PREVIOUS week used for
        // self-correction.
        val recent = db.dailyStatsDao().getRecentDaysOnce(15)
            .filter { it.date != todayIso } // only completed days

        val thisWeek = recent.take(7).map { it.screenOnMinutes }
        val previousWeek = recent.drop(7).take(7).map { it.screenOnMinutes }

        val decision = computeDecision(
            currentLimitMinutes = liveLimit,
            goalMinutes = goalMinutes,
            baselineMinutes = baseline,
            completedDayMinutes = thisWeek,
            previousWeekMinutes = previousWeek
        )

        when (decision.outcome) {
            AdaptiveOutcome.REDUCE -> {
                applyLimitEverywhere(decision.newLimitMinutes)
                prefs.recordAdaptiveEvaluation(decision.newLimitMinutes, decision.reason)
                Log.i(TAG, "ADAPTIVE_EVAL result=${decision.reason}")
            }
            AdaptiveOutcome.RELAX -> {
                applyLimitEverywhere(decision.newLimitMinutes)
                prefs.recordAdaptiveEvaluation(decision.newLimitMinutes, decision.reason)
                Log.i(
                    TAG,
                    "ADAPTIVE_EVAL result=${decision.reason} " +
                        "previousWeek=${decision.previousWeekCompliantDays}/${decision.previousWeekDays}"
                )
            }
            AdaptiveOutcome.GOAL_REACHED -> {
                // Only recorded. The limit is not reapplied because it is already at or below the
                // goal.
                prefs.recordAdaptiveEvaluation(decision.newLimitMinutes, "GOAL_REACHED")
                Log.i(TAG, "ADAPTIVE_EVAL result=GOAL_REACHED limit=${decision.newLimitMinutes}")
            }
            AdaptiveOutcome.HOLD -> {
                // A hold still records an evaluation, so the weekly interval restarts even though
                // the limit is unchanged.
                prefs.recordAdaptiveEvaluation(liveLimit, decision.reason)
                Log.i(TAG, "ADAPTIVE_EVAL result=${decision.reason}")
            }
            // The last-evaluation time is not updated, so the next call evaluates again.
            AdaptiveOutcome.NO_OP -> { /* nothing recorded */ }
        }
    }

    /**
     * Write the new daily screen-time limit to live blocking AND every preset
     * so it survives a preset reactivation, and ensure the daily screen-time block
     * is enabled. Touches no other block type.
     */
    suspend fun applyLimitEverywhere(newLimitMinutes: Int) {
        prefs.setMaxScreenOnMinutesDaily(newLimitMinutes)
        // Re-enabled on every apply, so a new limit always takes effect even if the user had
        // switched the daily block off.
        prefs.setMaxScreenOnDailyEnabled(true)
        val db = AppDatabase.getInstance(context)
        // Presets get the same value, so reactivating a preset does not restore an older limit.
        db.presetDao().setMaxScreenOnMinutesDailyAll(newLimitMinutes)
    }

    companion object {
        private const val TAG = "TelreRo"

        /** Smooth normal step: ~5 % of the current limit, between 5 and 15 minutes. */
        private fun normalStep(L: Int): Int = (L * ConfigDefaults.ADAPTIVE_STEP_PERCENT).roundToInt()
            .coerceIn(ConfigDefaults.ADAPTIVE_STEP_MIN_MINUTES, ConfigDefaults.ADAPTIVE_STEP_MAX_MINUTES)

        /**
         * Pure decision function for the weekly step-down. The daily limit L
         * steps toward the goal G at most once per evaluation:
         *
         *  - no goal → no-op; L already at or below G → goal reached
         *  - fewer than 4 completed days → hold
         *  - a partial week (4–6 days) → one normal step only when (nearly)
         *    every completed day was within L, otherwise hold
         *  - 7/7 within L and the average ≤ 85 % of L → two normal steps
         *  - 6/7 or 7/7 within L → one normal step (~5 %)
         *  - 3–5/7 → hold
         *  - 0–2/7: when the previous week (at least 4 days) also had at most 2
         *    days within L, relax one normal step toward the baseline (never
         *    above it); otherwise hold.
         *
         * A reduction never goes below the goal or below 30 minutes.
         */
        fun computeDecision(
            currentLimitMinutes: Int,
            goalMinutes: Int,
            baselineMinutes: Int,
            completedDayMinutes: List<Int>,
            previousWeekMinutes: List<Int> = emptyList()
        ): AdaptiveDecision {
            // Only the first 7 entries are considered, and any extra days are ignored.
            val week = completedDayMinutes.take(ConfigDefaults.ADAPTIVE_COMPLIANCE_TOTAL_DAYS)
            val n = week.size
            val L = currentLimitMinutes
            val G = goalMinutes

            // Safety: no goal, no automatic reduction.
            if (G <= 0) {
                return AdaptiveDecision(AdaptiveOutcome.NO_OP, L, 0, n, "NO_OP")
            }
            // Goal reached — program complete (prevents under-limiting).
            if (L <= G) {
                return AdaptiveDecision(AdaptiveOutcome.GOAL_REACHED, L, 0, n, "GOAL_REACHED")
            }
            // The first reduction must be earned: < 4 completed days → no data,
            // never a failure.
            if (n < ConfigDefaults.ADAPTIVE_MIN_HISTORY_DAYS) {
                return AdaptiveDecision(AdaptiveOutcome.HOLD, L, 0, n, "HOLD|0|$n")
            }

            // A day exactly at the limit counts as within it.
            val compliant = week.count { it <= L }
            val full = n >= ConfigDefaults.ADAPTIVE_COMPLIANCE_TOTAL_DAYS

            // A partial week steps down only when at least 6/7 of its completed
            // days were within the limit.
            if (!full) {
                // Rounding up makes a partial week need every day within the limit: n=4 gives
                // ceil(3.43)=4, n=5 gives 5, n=6 gives 6.
                val clean = ceil(n * 6.0f / 7).toInt()
                if (compliant < clean) {
                    return AdaptiveDecision(AdaptiveOutcome.HOLD, L, compliant, n, "HOLD|$compliant|$n")
                }
                // The limit is floored at the goal, and then at 30 minutes, so when the goal is
                // under 30 the limit stops at 30.
                val newLimit = (L - normalStep(L)).coerceAtLeast(G).coerceAtLeast(ConfigDefaults.MIN_DAILY_SCREEN_LIMIT_MINUTES)
                return AdaptiveDecision(
                    AdaptiveOutcome.REDUCE, newLimit, compliant, n,
                    "REDUCE|$compliant|$n|$L|$newLimit"
                )
            }

            // Worked example: with L=120 the average must be at most 102, and the step is 2×6=12,
            // giving 108.
            val avgMinutes = week.average()

            // Clear improvement — two normal steps at once, still never below
            // the goal: 7/7 within L and this week's average at least 15 % below
            // the limit.
            if (compliant >= ConfigDefaults.ADAPTIVE_COMPLIANCE_TOTAL_DAYS &&
                avgMinutes <= L * ConfigDefaults.ADAPTIVE_FAST_STEP_AVG_FRACTION
            ) {
                val step = normalStep(L) * 2
                val newLimit = (L - step).coerceAtLeast(G).coerceAtLeast(ConfigDefaults.MIN_DAILY_SCREEN_LIMIT_MINUTES)
                return AdaptiveDecision(
                    AdaptiveOutcome.REDUCE, newLimit, compliant, n,
                    "FAST_REDUCE|$compliant|$n|$L|$newLimit"
                )
            }

            // Steady and clean — one normal step.
            if (compliant >= ConfigDefaults.ADAPTIVE_COMPLIANCE_MIN_DAYS) {
                val newLimit = (L - normalStep(L)).coerceAtLeast(G).coerceAtLeast(ConfigDefaults.MIN_DAILY_SCREEN_LIMIT_MINUTES)
                return AdaptiveDecision(
                    AdaptiveOutcome.REDUCE, newLimit, compliant, n,
                    "REDUCE|$compliant|$n|$L|$newLimit"
                )
            }

            // 3–5/7 → hold and consolidate what was reached.
            if (compliant > ConfigDefaults.ADAPTIVE_RELAX_MAX_COMPLIANT_DAYS) {
                return AdaptiveDecision(AdaptiveOutcome.HOLD, L, compliant, n, "HOLD|$compliant|$n")
            }

            // Goal failing (0–2 clean days). Self-correction: when the previous
            // week also failed, relax the limit (~5 % up) toward the baseline.
            // A previous week with fewer than 4 days is treated as no evidence
            // (never a failure) → HOLD.
            val prev = previousWeekMinutes.take(ConfigDefaults.ADAPTIVE_COMPLIANCE_TOTAL_DAYS)
            // Previous-week days are compared with the current limit L, not with the limit that
            // was in force that week.
            val prevCompliant = prev.count { it <= L }
            val prevEvaluable = prev.size >= ConfigDefaults.ADAPTIVE_MIN_HISTORY_DAYS
            if (prevEvaluable && prevCompliant <= ConfigDefaults.ADAPTIVE_RELAX_MAX_COMPLIANT_DAYS &&
                baselineMinutes > L
            ) {
                // Worked example: L=100, baseline 130 gives 105; with baseline 103 the cap gives
                // 103.
                val newLimit = (L + normalStep(L)).coerceAtMost(baselineMinutes)
                if (newLimit > L) {
                    return AdaptiveDecision(
                        AdaptiveOutcome.RELAX, newLimit, compliant, n,
                        "RELAX|$compliant|$n|$L|$newLimit",
                        previousWeekCompliantDays = prevCompliant,
                        previousWeekDays = prev.size
                    )
                }
            }
            return AdaptiveDecision(AdaptiveOutcome.HOLD, L, compliant, n, "HOLD|$compliant|$n")
        }
    }
}
