package com.telrero.detection

import com.telrero.data.ConfigDefaults
import com.telrero.engine.TriggerReason

/**
 * Rapid-unlock behaviour: the recent unlock times and a queue of unlocks awaiting confirmation.
 *
 * A real-unlock gate: a pending unlock counts only when, within [QUALIFY_WINDOW_MS], a foreground app
 * shows that is not self, noise, a safety tool or the launcher; pending unlocks past it are dropped.
 */
class UnlockBehavior {
    private val unlockTimestampsMs = ArrayDeque<Long>()

    /** Pending unlocks: wait for onForegroundApp to confirm that a real app was entered. */
    private val pendingUnlocksMs = ArrayDeque<Long>()

    /** USER_PRESENT: not counted yet; pending until a real app confirms it. */
    fun onUserPresent(now: Long, blockActiveUntilMs: Long) {
        // Unlocks before blockActiveUntilMs are never counted.
        if (now < blockActiveUntilMs) return
        pendingUnlocksMs.addLast(now)
    }

    /**
     * The foreground app flows back in, in two kinds:
     *   - self / system noise / safety tool / launcher: ignored, pending kept
     *   - a real app: pending unlocks past the window are dropped, the rest are all counted
     */
    fun onForegroundApp(
        now: Long,
        foregroundPackage: String?,
        selfPackage: String,
        launcherPackages: Set<String>
    ) {
        // These early returns leave pending intact, so a real app later within the window still
        // confirms the unlock.
        if (foregroundPackage == null) return
        if (foregroundPackage == selfPackage) return
        if (AppClassifier.isSystemNoise(foregroundPackage) || AppClassifier.isSafeUtility(foregroundPackage)) return
        if (launcherPackages.contains(foregroundPackage)) {
            return
        }
        // Pending is appended in arrival order, so pruning stops at the first fresh entry. With
        // now 20,000, candidates before 12,000 are dropped.
        while (pendingUnlocksMs.isNotEmpty() &&
            pendingUnlocksMs.first() < now - QUALIFY_WINDOW_MS) {
            pendingUnlocksMs.removeFirst()
        }
        if (pendingUnlocksMs.isNotEmpty()) {
            // One real app confirms every candidate still pending, not just the latest.
            unlockTimestampsMs.addAll(pendingUnlocksMs)
            pendingUnlocksMs.clear()
        }
    }

    /**
     * Main check: the count within the sliding window against the threshold.
     * The threshold is at least 2, the window at least 10 seconds.
     */
    fun evaluate(now: Long, enabled: Boolean, threshold: Int, windowSeconds: Int): Result {
        if (!enabled) return Result.NOT_TRIGGERED
        // E.g. threshold 1 becomes 2 and windowSeconds 5 becomes 10,000 ms. The result still
        // reports the unclamped windowSeconds.
        val effectiveThreshold = threshold.coerceAtLeast(ConfigDefaults.UNLOCK_BURST_THRESHOLD_MIN)
        val windowMs = windowSeconds.coerceAtLeast(ConfigDefaults.UNLOCK_BURST_WINDOW_MIN) * 1_000L
        // Old timestamps are pruned only here, so currentCount can include entries outside the
        // window.
        while (unlockTimestampsMs.isNotEmpty() &&
            unlockTimestampsMs.first() < now - windowMs) {
            unlockTimestampsMs.removeFirst()
        }
        val count = unlockTimestampsMs.size
        return if (count >= effectiveThreshold) {
            Result(
                triggered = true,
                reason = TriggerReason.RAPID_UNLOCKS,
                unlockCount = count,
                windowSeconds = windowSeconds
            )
        } else {
            Result.NOT_TRIGGERED
        }
    }

    /** The unlocks counted now (independent of the threshold). */
    fun currentCount(): Int = unlockTimestampsMs.size

    /** Clears everything. */
    fun reset() {
        unlockTimestampsMs.clear()
        pendingUnlocksMs.clear()
    }

    data class Result(
        val triggered: Boolean,
        val reason: TriggerReason? = null,
        val unlockCount: Int = 0,
        val windowSeconds: Int = 0
    ) {
        companion object {
            val NOT_TRIGGERED = Result(triggered = false)
        }
    }

    companion object {
        /** An unlock is real only when a real app comes to the foreground within this time (8 s). */
        const val QUALIFY_WINDOW_MS = 8_000L
    }
}
