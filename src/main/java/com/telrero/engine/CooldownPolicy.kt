package com.telrero.engine

import com.telrero.data.AppMode
import com.telrero.data.ConfigDefaults
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Computes the cooldown (lock duration) the enforcement flows should use, applying the per-mode floor and the
 * optional daily escalation.
 *
 * Notes:
 *  - Calibration always uses a flat 15s duration.
 *  - Multiplier + cap only apply when `escalationEnabled` is true. When off, day N === day 0.
 */
object CooldownPolicy {

    /** Calibration's flat duration in seconds. */
    fun calibrationCooldown(): Int = ConfigDefaults.CALIBRATION_POPUP_SECONDS

    /**
     * Compute the locked cooldown (seconds) for a monitored-app or nudge flow.
     *
     * @param baseCooldownSeconds user-set base cooldown.
     * @param mode current [AppMode]; brings in the per-mode floor.
     * @param escalationEnabled whether the cooldown grows with the daily lock count.
     * @param escalationMultiplier growth factor per lock (values below 1 are treated as 1).
     * @param escalationMaxSeconds cap on the final duration; 0 or less means one day.
     * @param dailyLockCount today's lock count.
     */
    fun compute(
        baseCooldownSeconds: Int,
        mode: AppMode,
        escalationEnabled: Boolean,
        escalationMultiplier: Float,
        escalationMaxSeconds: Int,
        dailyLockCount: Int,
    ): Int {
        // Checked before the floor, so a zero or negative base stays unlocked instead of being
        // raised to the mode floor.
        if (baseCooldownSeconds <= 0) return 0 // 0 = "no lock"; respect explicitly
        val floor = ConfigDefaults.cooldownFloorForMode(mode)
        if (!escalationEnabled) return baseCooldownSeconds.coerceAtLeast(floor)

        val n = dailyLockCount.coerceAtLeast(0)
        val mult = escalationMultiplier.coerceAtLeast(ConfigDefaults.ESCALATION_MULTIPLIER_MIN).toDouble()
        // Base 60, floor 30, multiplier 1.5 and two locks today give 60 × 1.5² = 135 seconds.
        val raw = baseCooldownSeconds.coerceAtLeast(floor) * mult.pow(n.toDouble())
        val cap = escalationMaxSeconds.takeIf { it > 0 } ?: ConfigDefaults.MAX_ESCALATED_COOLDOWN_SECONDS
        // Never below the floored base and never above one day, even with a larger cap. A huge
        // power rounds to Int.MAX_VALUE and is then clamped. A cap below the floored base, or a
        // base above one day, gives the floored base, as it does without escalation.
        val flooredBase = baseCooldownSeconds.coerceAtLeast(floor)
        return raw.roundToInt().coerceIn(flooredBase, cap.coerceAtMost(ConfigDefaults.MAX_ESCALATED_COOLDOWN_SECONDS).coerceAtLeast(flooredBase))
    }
}
