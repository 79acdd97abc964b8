package com.telrero.detection

import com.telrero.data.ConfigDefaults
import com.telrero.engine.TriggerReason

/**
 * 快速解锁行为档：维护近期解锁时间戳与"暂存待确认解锁"队列。
 *
 * 真实解锁判定闸：仅当解锁后 [QUALIFY_WINDOW_MS] 内检测到非 self、非
 * 噪音、非安全工具、非 launcher 的前台应用时，才把候选解锁推入计数；超时的候选被丢弃。
 */
class UnlockBehavior {
    private val unlockTimestampsMs = ArrayDeque<Long>()

    /** 解锁候选暂存：等 onForegroundApp 来确认"是否进入了真实应用"。 */
    private val pendingUnlocksMs = ArrayDeque<Long>()

    /** USER_PRESENT：尚不进计数，先进 pending 等真实应用确认。 */
    fun onUserPresent(now: Long, blockActiveUntilMs: Long) {
        // Unlocks before blockActiveUntilMs are never counted.
        if (now < blockActiveUntilMs) return
        pendingUnlocksMs.addLast(now)
    }

    /**
     * 前台应用回流入；分两类：
     *   - self / 系统噪音 / 安全工具 / launcher：忽略，pending 保留
     *   - 真实应用：丢弃超出窗口的候选，其余全部入计数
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
     * 主判定：滑窗内累计次数 vs 阈值。
     * 阈值至少为 2，窗口至少为 10 秒。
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

    /** 当前记录的解锁次数（不依赖阈值）。 */
    fun currentCount(): Int = unlockTimestampsMs.size

    /** 全量清空。 */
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
        /** 解锁后必须在此时间内在前台出现一个真实应用才算真实解锁（8 秒）。 */
        const val QUALIFY_WINDOW_MS = 8_000L
    }
}
