package com.telrero.detection

import com.telrero.data.AppPreferences
import com.telrero.data.ConfigDefaults
import com.telrero.data.db.DailyStats
import com.telrero.data.db.DailyStatsDao
import com.telrero.engine.TriggerReason
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first

/**
 * Tracks phone usage time.
 *
 * Daily screen-on limits are evaluated against:
 *   effectiveDailyMinutes = baseMinutes + (live screenOn streak since power-on)
 * so the daily cap is crossed in real time.
 *
 * Streak breaks when screen turns off OR when a popup interrupts (pause).
 */
class ScreenOnBehavior(
    private val prefs: AppPreferences,
    private val statsDao: DailyStatsDao
) {
    private var baseMinutes: Int = 0
    var screenOn: Boolean = false
        private set
    /**
     * 0 means no live session. Every streak calculation checks for it before using the anchor.
     */
    private var sessionStartMs: Long = 0L
    /**
     * Time up to which the live session's minutes are already in baseMinutes. Committing moves
     * this, not sessionStartMs, so the streak keeps running.
     */
    private var committedAtMs: Long = 0L
    /** Seconds short of a whole minute at the last commit, carried into the next one. */
    private var carriedMs: Long = 0L

    fun onScreenOn(now: Long) {
        screenOn = true
        sessionStartMs = now
    }

    fun onScreenOff(now: Long) {
        // Must run before screenOn is cleared, since commitSessionToBase does nothing while the
        // screen is off.
        commitSessionToBase(now)
        screenOn = false
        sessionStartMs = 0L
    }

    suspend fun initialize(isScreenOn: Boolean, now: Long) {
        this.screenOn = isScreenOn
        baseMinutes = prefs.screenOnMinutesToday.first()
        sessionStartMs = if (isScreenOn) now else 0L
    }

    /**
     * Reconcile with the actual screen state so cumulative effective minutes stay truthful.
     */
    fun syncScreenState(actuallyOn: Boolean, now: Long) {
        if (actuallyOn == screenOn) return
        if (!actuallyOn) {
            commitSessionToBase(now)
            screenOn = false
            sessionStartMs = 0L
        } else {
            screenOn = true
            sessionStartMs = now
        }
    }

    fun commitSessionToBase(now: Long) {
        if (!screenOn || sessionStartMs <= 0L) return
        // Whole minutes only: 150 s elapsed commits 2 and moves the commit anchor to now, and the
        // remaining 30 s are carried, so short sessions and leftover seconds still add up. An
        // anchor ahead of now, such as a block end set by resetStreakAfterPopup, adds nothing.
        val elapsedMs = (now - maxOf(sessionStartMs, committedAtMs)).coerceAtLeast(0L) + carriedMs
        if (elapsedMs <= 0L) return
        val elapsedMin = (elapsedMs / 60_000L).toInt()
        // 1440 is the number of minutes in a day.
        baseMinutes = (baseMinutes + elapsedMin).coerceAtMost(1440)
        carriedMs = elapsedMs % 60_000L
        committedAtMs = now   // move the anchor so committed minutes are not counted twice
    }

    suspend fun persist() {
        prefs.setScreenOnMinutesToday(baseMinutes)
        // The date uses the system default time zone.
        val today = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE)
        // Copying the existing row keeps its other columns, and only screenOnMinutes is replaced.
        val existing = statsDao.getByDate(today) ?: DailyStats(today)
        statsDao.upsert(existing.copy(screenOnMinutes = baseMinutes))
    }

    /** baseMinutes + live screen-on streak — single source of truth for limits/UI. */
    fun effectiveDailyMinutes(now: Long): Int {
        if (screenOn && sessionStartMs > 0L) {
            // Clamped at 0 because the anchor can lie ahead of now, such as a block end set by
            // resetStreakAfterPopup.
            val live = (((now - maxOf(sessionStartMs, committedAtMs)).coerceAtLeast(0L) + carriedMs) / 60_000L).toInt()
            return (baseMinutes + live).coerceAtMost(1440)
        }
        return baseMinutes
    }

    fun currentStreakMinutes(now: Long): Int {
        return if (screenOn && sessionStartMs > 0L) {
            ((now - sessionStartMs) / 60_000L).toInt()
        } else {
            0
        }
    }

    fun resetDaily(now: Long) {
        baseMinutes = 0
        carriedMs = 0L
        if (screenOn) {
            committedAtMs = now  // continue counting from now
        }
    }

    /** Remove time spent in a past block — those minutes don't count toward the daily limit. */
    fun refundBlockMinutes(minutes: Int) {
        if (minutes > 0) baseMinutes = (baseMinutes - minutes).coerceAtLeast(0)
    }

    /**
     * After a block, restart the streak so the user gets a fresh countdown before the next popup.
     * baseMinutes keeps pre-block accumulated; only the streak resets.
     */
    fun resetStreakAfterPopup(blockEndMs: Long) {
        if (screenOn && sessionStartMs > 0L) {
            // Commit any pre-block minutes first so they count toward the daily limit
            commitSessionToBase(System.currentTimeMillis())
            sessionStartMs = blockEndMs
        }
    }

    fun restartStreakFrom(now: Long) {
        if (screenOn) {
            sessionStartMs = now
        }
    }

    fun setBaseMinutes(minutes: Int) {
        baseMinutes = minutes
    }

    data class TriggerResult(
        val triggered: Boolean,
        val reason: TriggerReason? = null,
        val screenOnMinutes: Int = 0,
        val limitMinutes: Int = 0,
        val pending: Boolean = false
    ) {
        companion object {
            val NOT_TRIGGERED = TriggerResult(false)
        }
    }

    fun evaluateDaily(
        now: Long,
        enabled: Boolean,
        limitMinutes: Int,
        armedAtMs: Long
    ): TriggerResult {
        if (!enabled) return TriggerResult.NOT_TRIGGERED
        // Limits below 30 minutes are treated as disabled.
        if (limitMinutes < ConfigDefaults.MIN_DAILY_SCREEN_LIMIT_MINUTES) return TriggerResult.NOT_TRIGGERED
        if (now < armedAtMs) {
            // Before armedAtMs the daily reason is reported as pending without triggering.
            return TriggerResult(
                triggered = false,
                reason = TriggerReason.DAILY_SCREEN_ON_LIMIT,
                pending = true
            )
        }
        val totalMin = effectiveDailyMinutes(now)
        // Example: 100 base minutes plus a 25 minute streak gives 125, which meets a 120 minute
        // limit.
        return if (totalMin >= limitMinutes) {
            TriggerResult(true, TriggerReason.DAILY_SCREEN_ON_LIMIT, totalMin, limitMinutes)
        } else {
            TriggerResult.NOT_TRIGGERED
        }
    }

    fun evaluateStreak(now: Long, limitMinutes: Int): TriggerResult {
        if (limitMinutes <= 0) return TriggerResult.NOT_TRIGGERED
        if (!screenOn || sessionStartMs <= 0L) return TriggerResult.NOT_TRIGGERED
        val streakMin = currentStreakMinutes(now)
        return if (streakMin >= limitMinutes) {
            TriggerResult(true, TriggerReason.SCREEN_ON_STREAK, streakMin, limitMinutes)
        } else {
            TriggerResult.NOT_TRIGGERED
        }
    }
}
