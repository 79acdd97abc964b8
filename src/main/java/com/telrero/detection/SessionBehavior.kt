package com.telrero.detection

import com.telrero.data.ConfigDefaults
import com.telrero.engine.TriggerReason
import kotlin.math.pow

/**
 * Session behaviour: each app's foreground time, the event session, the grace after an unlock or popup;
 * and decides whether this round triggers a long session.
 */
class SessionBehavior {
    private val appAccumulatedMs = mutableMapOf<String, Long>()
    private var currentAppForegroundStart: Long = 0L
    private var lastForegroundApp: String? = null
    private var lastDecayUpdateMs: Long = 0L
    private var suppressEventSessionForUnlock = false
    private var unlockedForegroundApp: String? = null

    /** Before this time nothing triggers, and the event session is not counted. */
    var suppressEventSessionUntilMs: Long = 0L

    /** The floor of the event session's start; an earlier start is taken as this one. */
    private var eventSessionFloorMs: Long = 0L

    /**
     * Sets up the foreground state.
     */
    fun initialize(now: Long, currentApp: String?) {
        appAccumulatedMs.clear()
        currentAppForegroundStart = now
        lastForegroundApp = currentApp
        lastDecayUpdateMs = now
    }

    /**
     * Each round applies the away decay first, then handles a foreground change;
     * on a change, the previous app's accumulated time is stored.
     *
     * @return whether the foreground changed this round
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
     * Main check: the larger of the current app's foreground time and the event session's length.
     * Triggers when it reaches the threshold and the grace period is over.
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

    /** Unlock: notes the foreground app, measures anew, and does not trigger for 30 seconds. */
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
     * Resets the accumulated time after the popup closes.
     * With keepCounters only the triggering app's time is cleared, otherwise all of it.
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

    /** After a block ends, clears the accumulated time and aligns again. */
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

    /** Clears the given app's accumulated time. */
    fun resetForApp(app: String, now: Long) {
        appAccumulatedMs.remove(app)
        currentAppForegroundStart = now
        eventSessionFloorMs = maxOf(eventSessionFloorMs, now)
    }

    /** Clears all session state. */
    fun resetAll(now: Long) {
        appAccumulatedMs.clear()
        currentAppForegroundStart = now
        lastForegroundApp = null
        lastDecayUpdateMs = now
        suppressEventSessionForUnlock = false
        unlockedForegroundApp = null
        eventSessionFloorMs = maxOf(eventSessionFloorMs, now)
    }

    /** On screen lock, stores the current foreground time and clears the foreground app. */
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
     * Screen on: extends [suppressEventSessionUntilMs] to at least `now + 30 seconds`.
     */
    fun onScreenOn(now: Long) {
        suppressEventSessionUntilMs = maxOf(
            suppressEventSessionUntilMs,
            now + ConfigDefaults.EVENT_SESSION_SUPPRESS_MS
        )
    }

    /** When the foreground moves to a new app after a trigger, timing starts again from now. */
    fun onAppChangeAfterTrigger(newApp: String, now: Long) {
        lastForegroundApp = newApp
        currentAppForegroundStart = now
    }

    /** Resets that app's accumulated time once the wait has run out. */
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
