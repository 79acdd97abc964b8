/*
 * Computes how many seconds the next block cooldown lasts from preset-derived Params, the
 * persisted EscalationState and the current time. Params.from builds the inputs from a Preset.
 * decide applies a floor and a cap, branches on the mode, and returns a Decision whose newState
 * the caller stores and passes back on the next call. decide only updates level and
 * lastBlockStartMs; lastBlockEndMs is copied through unchanged from the incoming state. ladder
 * reuses the same base, multiplier and cap arithmetic to preview durations without any state.
 */
package com.telrero.engine

import com.telrero.data.AppMode
import com.telrero.data.ConfigDefaults
import com.telrero.data.Preset
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Decides how long the next block cooldown lasts.
 *
 * Pure and deterministic: given params, the persisted escalation state and
 * "now", returns the seconds to block plus the NEW state to persist. An
 * ADAPTIVE block that is quickly re-provoked gets longer, and a long calm
 * period slowly forgives.
 */
object BlockDurationPolicy {

    /**
     * decide compares these strings with ==, so any other mode value falls into its FIXED branch.
     */
    const val MODE_FIXED = "FIXED"
    const val MODE_ADAPTIVE = "ADAPTIVE"
    const val MODE_DAILY_ESCALATION = "DAILY_ESCALATION"

    val MODES = listOf(MODE_FIXED, MODE_ADAPTIVE, MODE_DAILY_ESCALATION)

    /** Persisted escalation memory. NONE == 0/0/0. */
    data class EscalationState(
        val level: Int = 0,
        /** startedAt of the most recent block of this context. */
        val lastBlockStartMs: Long = 0,
        /** endedAt of the most recent block of this context. */
        val lastBlockEndMs: Long = 0,
    )

    /**
     * Fields hold raw preset values; decide and ladder clamp base, multiplier and cap themselves
     * rather than trusting them.
     */
    data class Params(
        val mode: String,
        val baseSeconds: Int,
        val multiplier: Float,
        val maxSeconds: Int,
        val relapseWindowMinutes: Int,
        val calmResetMinutes: Int,
        val appMode: AppMode = AppMode.NORMAL,
        /** DAILY_ESCALATION only: how many blocks already done today. */
        val dailyBlockCount: Int = 0,
    ) {
        companion object {
            /**
             * The mode goes through normalizeMode, so a null or unrecognised preset mode becomes
             * FIXED.
             */
            fun from(preset: Preset, dailyBlockCount: Int): Params = Params(
                mode = normalizeMode(preset.durationMode),
                baseSeconds = preset.cooldownSeconds,
                multiplier = preset.escalationMultiplier,
                maxSeconds = preset.escalationMaxSeconds,
                relapseWindowMinutes = preset.relapseWindowMinutes,
                calmResetMinutes = preset.calmResetMinutes,
                appMode = preset.mode,
                dailyBlockCount = dailyBlockCount,
            )
        }
    }

    /**
     * capped records whether the uncapped formula exceeded capSeconds before clamping.
     */
    data class Decision(
        val seconds: Int,
        val mode: String,
        val levelBefore: Int,
        val levelAfter: Int,
        val relapse: Boolean,
        val calmLevelsDropped: Int,
        val gapSinceLastBlockEndMs: Long,
        val capSeconds: Int,
        val capped: Boolean,
        val newState: EscalationState,
    ) {
        /** One-line explanation of the decision. */
        fun explain(): String = buildString {
            append("duration=${seconds}s mode=$mode level=$levelBefore→$levelAfter")
            append(" relapse=$relapse calmDrop=$calmLevelsDropped")
            append(" gapSinceLastEnd=")
            // A gap of -1 means no block end was recorded. Integer division truncates, so 1999 ms
            // prints as 1s.
            if (gapSinceLastBlockEndMs < 0) append("none") else append("${gapSinceLastBlockEndMs / 1000}s")
            append(" cap=${capSeconds}s capped=$capped")
        }
    }

    /**
     * The !! is reached only when raw matched an entry of MODES, so it is non-null there.
     */
    fun normalizeMode(raw: String?): String = if (raw in MODES) raw!! else MODE_FIXED

    fun decide(params: Params, state: EscalationState, nowMs: Long): Decision {
        val floor = ConfigDefaults.cooldownFloorForMode(params.appMode)
        // Base is never below the app-mode floor and never below 1 second, so a zero or negative
        // preset value still yields a positive duration.
        val base = params.baseSeconds.coerceAtLeast(floor).coerceAtLeast(1)
        val mult = params.multiplier.coerceIn(ConfigDefaults.ESCALATION_MULTIPLIER_MIN, ConfigDefaults.ESCALATION_MULTIPLIER_MAX)
        val defaultCap = if (params.mode == MODE_ADAPTIVE) ConfigDefaults.ADAPTIVE_DEFAULT_CAP_SECONDS else ConfigDefaults.MAX_ESCALATED_COOLDOWN_SECONDS
        // Raising the cap to base keeps coerceIn(base, cap) a valid range; if base exceeds the
        // global maximum, the cap equals base.
        val cap = (if (params.maxSeconds > 0) params.maxSeconds else defaultCap)
            .coerceAtMost(ConfigDefaults.MAX_ESCALATED_COOLDOWN_SECONDS).coerceAtLeast(base)

        val lastEnd = if (state.lastBlockEndMs > 0) state.lastBlockEndMs else 0L
        // A clock that moved backwards gives a gap of 0, which ADAPTIVE then counts as a relapse.
        val gap = if (lastEnd > 0L) (nowMs - lastEnd).coerceAtLeast(0L) else -1L

        return when (params.mode) {
            MODE_ADAPTIVE -> {
                // Clamping to at least one minute keeps the window non-zero and prevents division
                // by zero in gap / calmReset.
                val window = params.relapseWindowMinutes.coerceAtLeast(1) * 60_000L
                val calmReset = params.calmResetMinutes.coerceAtLeast(1) * 60_000L
                var level = state.level.coerceIn(0, ConfigDefaults.ADAPTIVE_MAX_LEVEL)
                val before = level
                var relapse = false
                var dropped = 0
                when {
                    // The bound is inclusive: with a 10-minute window, a gap of exactly 600000 ms
                    // is a relapse.
                    gap >= 0 && gap <= window -> {
                        relapse = true
                        level = (level + 1).coerceAtMost(ConfigDefaults.ADAPTIVE_MAX_LEVEL)
                    }
                    gap > window -> {
                        // Calm period: forgive one level per calmResetMinutes idle.
                        dropped = (gap / calmReset).toInt().coerceAtMost(level)
                        level -= dropped
                    }
                    // No end recorded and no block ever started: first block.
                    state.lastBlockStartMs == 0L -> level = 0
                }
                // Example: base 60, multiplier 2.0, level 3 gives 480. With cap 300 the result is
                // 300 and capped is true.
                val raw = (base * mult.toDouble().pow(level)).roundToInt()
                val seconds = raw.coerceIn(base, cap)
                Decision(
                    seconds = seconds,
                    mode = MODE_ADAPTIVE,
                    levelBefore = before,
                    levelAfter = level,
                    relapse = relapse,
                    calmLevelsDropped = dropped,
                    gapSinceLastBlockEndMs = gap,
                    capSeconds = cap,
                    capped = (raw > cap),
                    newState = state.copy(level = level, lastBlockStartMs = nowMs),
                )
            }
            MODE_DAILY_ESCALATION -> {
                // The count is blocks already done today, so the first block of the day uses
                // pow(0), which is exactly base.
                val n = params.dailyBlockCount.coerceAtLeast(0)
                val raw = (base * mult.toDouble().pow(n)).roundToInt()
                val seconds = raw.coerceIn(base, cap)
                Decision(
                    seconds = seconds,
                    mode = MODE_DAILY_ESCALATION,
                    levelBefore = n, // repurposed: today's block index
                    levelAfter = n,
                    relapse = false,
                    calmLevelsDropped = 0,
                    gapSinceLastBlockEndMs = gap,
                    capSeconds = cap,
                    capped = (raw > cap),
                    newState = state.copy(lastBlockStartMs = nowMs),
                )
            }
            else -> { // FIXED
                // FIXED ignores multiplier and cap and resets level to 0. Its seconds are limited
                // by the global maximum, while capSeconds reports base.
                Decision(
                    seconds = base.coerceAtMost(ConfigDefaults.MAX_ESCALATED_COOLDOWN_SECONDS),
                    mode = MODE_FIXED,
                    levelBefore = 0,
                    levelAfter = 0,
                    relapse = false,
                    calmLevelsDropped = 0,
                    gapSinceLastBlockEndMs = gap,
                    capSeconds = base,
                    capped = false,
                    newState = state.copy(level = 0, lastBlockStartMs = nowMs),
                )
            }
        }
    }

    /**
     * Preview of the ladder: distinct durations this policy would assign across
     * the first `steps` CONSECUTIVE (relapse) blocks.
     */
    fun ladder(params: Params, steps: Int = 6): List<Int> {
        val floor = ConfigDefaults.cooldownFloorForMode(params.appMode)
        val base = params.baseSeconds.coerceAtLeast(floor).coerceAtLeast(1)
        // FIXED previews as a single entry.
        if (params.mode == MODE_FIXED) return listOf(base)
        val mult = params.multiplier.coerceIn(ConfigDefaults.ESCALATION_MULTIPLIER_MIN, ConfigDefaults.ESCALATION_MULTIPLIER_MAX)
        val defaultCap = if (params.mode == MODE_ADAPTIVE) ConfigDefaults.ADAPTIVE_DEFAULT_CAP_SECONDS else ConfigDefaults.MAX_ESCALATED_COOLDOWN_SECONDS
        val cap = (if (params.maxSeconds > 0) params.maxSeconds else defaultCap).coerceAtMost(ConfigDefaults.MAX_ESCALATED_COOLDOWN_SECONDS).coerceAtLeast(base)
        // Step i uses exponent i. distinct collapses repeated capped values: base 60, multiplier
        // 2, cap 300 over 6 steps gives 60, 120, 240, 300.
        return (0 until steps).map { i ->
            (base * mult.toDouble().pow(i)).roundToInt().coerceIn(base, cap)
        }.distinct()
    }
}
