package com.telrero.detection

import com.telrero.data.ConfigDefaults
import com.telrero.engine.TriggerReason
import kotlin.math.pow

/**
 * 会话行为档：维护分应用前台累计时长、事件会话时长、解锁/弹窗后的保护窗口，
 * 并决定本轮是否触发长时间使用。
 */
class SessionBehavior {
    private val appAccumulatedMs = mutableMapOf<String, Long>()
    private var currentAppForegroundStart: Long = 0L
    private var lastForegroundApp: String? = null
    private var lastDecayUpdateMs: Long = 0L
    private var suppressEventSessionForUnlock = false
    private var unlockedForegroundApp: String? = null

    /** 此时间点之前不触发检测，也不计事件会话时长。 */
    var suppressEventSessionUntilMs: Long = 0L

    /** 事件会话起点的下限，早于它的事件起点按它计算。 */
    private var eventSessionFloorMs: Long = 0L

    /**
     * 初始化前台状态。
     */
    fun initialize(now: Long, currentApp: String?) {
        appAccumulatedMs.clear()
        currentAppForegroundStart = now
        lastForegroundApp = currentApp
        lastDecayUpdateMs = now
    }

    /**
     * 每轮先应用离开期衰减，再处理前台切换；
     * 前台切换时把上一应用的累计时长落表。
     *
     * @return 当轮是否发生前台切换
     */
    fun onCycle(currentApp: String, now: Long, awayDecayPerMinute: Float): Boolean {
        // Decay runs before the switch is recorded, so the app now in front is exempt, and the
        // outgoing app's current stint is not in the map yet and escapes this round's decay.
        applyAwayDecay(now, activeApp = currentApp, awayDecayPerMinute)
        val foregroundSwitched = currentApp != lastForegroundApp
        if (foregroundSwitched) {
            lastForegroundApp?.let { oldApp ->
                val elapsed = now - currentAppForegroundStart
                // A zero or negative span, from a non-advancing clock, adds nothing.
                if (elapsed > 0) {
                    appAccumulatedMs[oldApp] = (appAccumulatedMs[oldApp] ?: 0L) + elapsed
                }
            }
            currentAppForegroundStart = now
            lastForegroundApp = currentApp
            // Unlock suppression holds only while the app that was in front at unlock stays there;
            // moving to any other app ends it.
            if (suppressEventSessionForUnlock && currentApp != unlockedForegroundApp) {
                suppressEventSessionForUnlock = false
                unlockedForegroundApp = null
            }
        }
        return foregroundSwitched
    }

    /**
     * 主判定：当前应用的前台累计时长与事件会话时长取较大者。
     * 达到阈值且已过保护期时触发。
     */
    fun evaluate(
        currentApp: String,
        now: Long,
        eventSessionStartMs: Long,
        sessionThresholdMinutes: Int
    ): Result {
        // Stored total plus the running stint, e.g. 300,000 stored and started 60,000 ms ago gives
        // 360,000.
        val accumulatedMs = (appAccumulatedMs[currentApp] ?: 0L) +
            (now - currentAppForegroundStart)
        // A start of 0 or less means no event session. Otherwise the floor clamps it: start 1,000,
        // floor 5,000, now 65,000 gives 60,000 ms, not 64,000.
        val effectiveEventStart = when {
            eventSessionStartMs > 0 -> maxOf(eventSessionStartMs, eventSessionFloorMs)
            else -> 0L
        }
        val eventBased = if (effectiveEventStart > 0 &&
            now >= suppressEventSessionUntilMs &&
            (!suppressEventSessionForUnlock || currentApp != unlockedForegroundApp)
        ) {
            now - effectiveEventStart
        } else {
            0L
        }
        val effectiveMs = maxOf(accumulatedMs, eventBased)
        // Fractional minutes, e.g. 90,000 ms is 1.5.
        val sessionMinutes = effectiveMs / 60_000f
        // The suppression window also blocks a trigger that comes from accumulated time alone.
        val thresholdCrossed = sessionMinutes >= sessionThresholdMinutes &&
            now >= suppressEventSessionUntilMs
        val reason = if (thresholdCrossed) TriggerReason.LONG_SESSION else null
        return Result(
            sessionMinutes = sessionMinutes,
            triggered = thresholdCrossed,
            reason = reason,
            accumulatedMs = accumulatedMs,
            eventBasedMs = eventBased
        )
    }

    /** 解锁：记录解锁时的前台应用，重新开始测量，30 秒内不触发。 */
    fun onUnlock(now: Long, currentApp: String?) {
        currentAppForegroundStart = now
        lastDecayUpdateMs = now
        lastForegroundApp = currentApp
        unlockedForegroundApp = currentApp
        suppressEventSessionForUnlock = currentApp != null
        // maxOf keeps a longer window already set, such as the one after a popup.
        suppressEventSessionUntilMs = maxOf(
            suppressEventSessionUntilMs,
            now + ConfigDefaults.EVENT_SESSION_SUPPRESS_MS
        )
    }

    /**
     * 弹窗关闭后重置累计时长。
     * keepCounters 时只清除触发应用的累计，否则清空全部累计。
     */
    fun resetAfterPopup(popupEndMs: Long, keepCounters: Boolean, triggeredApp: String, sessionThresholdMinutes: Int) {
        // toLong before multiplying keeps large thresholds from overflowing Int. With 20 minutes,
        // triggering is held off until popupEndMs + 1,230,000.
        val sessionThresholdMs = sessionThresholdMinutes.toLong() * 60_000L
        suppressEventSessionUntilMs = maxOf(
            suppressEventSessionUntilMs,
            popupEndMs + sessionThresholdMs + ConfigDefaults.EVENT_SESSION_SUPPRESS_MS
        )
        eventSessionFloorMs = maxOf(eventSessionFloorMs, popupEndMs)
        if (keepCounters) {
            appAccumulatedMs.remove(triggeredApp)
            currentAppForegroundStart = popupEndMs
        } else {
            appAccumulatedMs.clear()
            // With every total cleared, the running stint is attributed to the triggering app from
            // popupEndMs on.
            lastForegroundApp = triggeredApp
            currentAppForegroundStart = popupEndMs
        }
    }

    /** 拦截结束后清空累计并重新对齐。 */
    fun realignAfterBlock(endMs: Long, currentApp: String?) {
        appAccumulatedMs.clear()
        currentAppForegroundStart = endMs
        lastForegroundApp = currentApp
        lastDecayUpdateMs = endMs
        eventSessionFloorMs = endMs
        // Plain assignment, so any later suppression end is replaced by endMs + 30 s.
        suppressEventSessionUntilMs = endMs + ConfigDefaults.EVENT_SESSION_SUPPRESS_MS
        suppressEventSessionForUnlock = false
        unlockedForegroundApp = null
    }

    /** 清除指定应用累计时长。 */
    fun resetForApp(app: String, now: Long) {
        appAccumulatedMs.remove(app)
        currentAppForegroundStart = now
        eventSessionFloorMs = maxOf(eventSessionFloorMs, now)
    }

    /** 清零全部会话状态。 */
    fun resetAll(now: Long) {
        appAccumulatedMs.clear()
        currentAppForegroundStart = now
        lastForegroundApp = null
        lastDecayUpdateMs = now
        suppressEventSessionForUnlock = false
        unlockedForegroundApp = null
        eventSessionFloorMs = maxOf(eventSessionFloorMs, now)
    }

    /** 锁屏时把当前前台累计落表，并清空前台应用。 */
    fun onScreenOff(now: Long) {
        // The stint is stored before clearing the app. Otherwise it would be lost, and the next
        // onCycle sees a switch and charges screen-off time to no one.
        lastForegroundApp?.let { oldApp ->
            val elapsed = now - currentAppForegroundStart
            if (elapsed > 0) {
                appAccumulatedMs[oldApp] = (appAccumulatedMs[oldApp] ?: 0L) + elapsed
            }
        }
        currentAppForegroundStart = now
        lastForegroundApp = null
        lastDecayUpdateMs = now
    }

    /**
     * 亮屏：把 [suppressEventSessionUntilMs] 延长至至少 `now + 30 秒`。
     */
    fun onScreenOn(now: Long) {
        suppressEventSessionUntilMs = maxOf(
            suppressEventSessionUntilMs,
            now + ConfigDefaults.EVENT_SESSION_SUPPRESS_MS
        )
    }

    /** 触发后前台切到新应用时，从此刻起重新计时。 */
    fun onAppChangeAfterTrigger(newApp: String, now: Long) {
        lastForegroundApp = newApp
        currentAppForegroundStart = now
    }

    /** 等待超时后重置该应用累计。 */
    fun onSameAppWaitExpired(app: String, now: Long) {
        appAccumulatedMs.remove(app)
        currentAppForegroundStart = now
        eventSessionFloorMs = maxOf(eventSessionFloorMs, now)
    }

    val currentForegroundApp: String?
        get() = lastForegroundApp

    private fun applyAwayDecay(now: Long, activeApp: String, awayDecayPerMinute: Float) {
        // 0 means never stamped, so the first call only records the time.
        if (lastDecayUpdateMs <= 0L) {
            lastDecayUpdateMs = now
            return
        }
        val elapsedMs = now - lastDecayUpdateMs
        if (elapsedMs <= 0L) return
        // The argument is a per-minute retention factor, clamped to 0.9..1.0. Values at or above
        // 0.9999 are treated as no decay.
        val retentionPerMinute = awayDecayPerMinute.coerceIn(
            0.9f,
            1.0f
        )
        if (retentionPerMinute >= 0.9999f) {
            lastDecayUpdateMs = now
            return
        }
        val elapsedMinutes = elapsedMs.toDouble() / 60_000.0
        // E.g. 0.95 over 2 minutes keeps 0.9025, so 600,000 ms becomes 541,500.
        val retention = retentionPerMinute.toDouble().pow(elapsedMinutes)
        // Snapshot copy, because entries are removed while looping.
        val snapshot = appAccumulatedMs.entries.toList()
        for ((app, accumulatedMs) in snapshot) {
            if (app == activeApp || accumulatedMs <= 0L) continue
            // Truncation drives small totals to 0, and those entries are removed.
            val decayedMs = (accumulatedMs * retention).toLong()
            if (decayedMs <= 0L) {
                appAccumulatedMs.remove(app)
            } else {
                appAccumulatedMs[app] = decayedMs
            }
        }
        lastDecayUpdateMs = now
    }

    data class Result(
        val sessionMinutes: Float,
        val triggered: Boolean,
        val reason: TriggerReason?,
        val accumulatedMs: Long,
        val eventBasedMs: Long
    )
}
