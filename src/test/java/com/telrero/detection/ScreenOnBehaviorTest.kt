package com.telrero.detection

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.telrero.data.AppPreferences
import com.telrero.data.db.DailyStats
import com.telrero.data.db.freshDatabase
import com.telrero.engine.TriggerReason
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.time.LocalDate
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenOnBehaviorTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = AppPreferences(context)
    private val screen = ScreenOnBehavior(prefs, freshDatabase(context).dailyStatsDao())
    private val t0 = 1_700_000_000_000L
    private val min = 60_000L

    @Test
    fun dailyLimitCountsStoredMinutesPlusTheLiveStreak() = runBlocking {
        prefs.setScreenOnMinutesToday(100)
        screen.initialize(isScreenOn = true, now = t0)
        val hit = screen.evaluateDaily(t0 + 25 * min, true, 120, armedAtMs = 0L)
        assertEquals(TriggerReason.DAILY_SCREEN_ON_LIMIT to 125, hit.reason to hit.screenOnMinutes)
        assertFalse(screen.evaluateDaily(t0 + 19 * min, true, 120, 0L).triggered)
        // Off, or a limit under 30 minutes, never triggers.
        assertFalse(screen.evaluateDaily(t0 + 25 * min, false, 120, 0L).triggered)
        assertFalse(screen.evaluateDaily(t0 + 25 * min, true, 29, 0L).triggered)
        // Before the limit is armed it is only reported as pending.
        val early = screen.evaluateDaily(t0 + 25 * min, true, 120, armedAtMs = t0 + 30 * min)
        assertTrue(early.pending && !early.triggered)
        // A day holds at most 1440 minutes.
        screen.setBaseMinutes(1430)
        assertEquals(1440, screen.effectiveDailyMinutes(t0 + 25 * min))
    }

    @Test
    fun onlyWholeMinutesAreCommitted() {
        screen.onScreenOn(t0)
        // Under a minute commits nothing and keeps the anchor, so seconds keep adding up.
        screen.commitSessionToBase(t0 + 50_000)
        screen.commitSessionToBase(t0 + 70_000)
        assertEquals(1, screen.effectiveDailyMinutes(t0 + 70_000))
        // 150 s since the anchor and the 10 s carried: 2 minutes committed, 40 s carried.
        screen.onScreenOff(t0 + 220_000)
        assertEquals(3, screen.effectiveDailyMinutes(t0 + 10 * min))
        // syncScreenState only acts on a real change of state.
        screen.syncScreenState(true, t0 + 10 * min)
        screen.syncScreenState(true, t0 + 15 * min)
        screen.syncScreenState(false, t0 + 16 * min)
        assertEquals(9, screen.effectiveDailyMinutes(t0 + 20 * min))
        // Short sessions add up: 40 s carried and three of 40 s make two more minutes.
        for (i in 0..2) {
            screen.onScreenOn(t0 + (30 + i) * min)
            screen.onScreenOff(t0 + (30 + i) * min + 40_000)
        }
        assertEquals(11, screen.effectiveDailyMinutes(t0 + 40 * min))
    }

    @Test
    fun streakTriggersAtItsLimitOnlyWhileTheScreenIsOn() {
        assertFalse(screen.evaluateStreak(t0, 1).triggered)
        screen.onScreenOn(t0)
        assertEquals(TriggerReason.SCREEN_ON_STREAK, screen.evaluateStreak(t0 + 45 * min, 45).reason)
        assertFalse(screen.evaluateStreak(t0 + 44 * min, 45).triggered)
        assertFalse(screen.evaluateStreak(t0 + 45 * min, 0).triggered) // 0 = no limit
    }

    @Test
    fun afterABlockTheStreakRestartsAtItsEnd_blockMinutesAreRefunded() {
        // resetStreakAfterPopup commits at the wall clock: 10.5 min after the screen came on.
        val now = System.currentTimeMillis()
        screen.onScreenOn(now - 10 * min - 30_000)
        val blockEnd = now + 5 * min
        screen.resetStreakAfterPopup(blockEnd)
        assertEquals(10, screen.effectiveDailyMinutes(now))
        assertEquals(3, screen.currentStreakMinutes(blockEnd + 3 * min))
        // Refunds never drive the base below zero; non-positive refunds are ignored.
        screen.refundBlockMinutes(4)
        screen.refundBlockMinutes(-20)
        assertEquals(6, screen.effectiveDailyMinutes(now))
        screen.refundBlockMinutes(60)
        assertEquals(0, screen.effectiveDailyMinutes(now))
    }

    @Test
    fun persistStoresTheBaseAndKeepsTheRestOfTodaysRow() = runBlocking {
        val dao = freshDatabase(context).dailyStatsDao()
        val today = LocalDate.now().toString()
        val screen = ScreenOnBehavior(prefs, dao)
        // Without a row for today a new one is written.
        screen.setBaseMinutes(12)
        screen.persist()
        assertEquals(DailyStats(today, screenOnMinutes = 12), dao.getByDate(today))
        dao.upsert(DailyStats(today, lockCount = 4, switchCount = 7))
        screen.setBaseMinutes(42)
        screen.persist()
        assertEquals(42, prefs.screenOnMinutesToday.first())
        assertEquals(DailyStats(today, lockCount = 4, switchCount = 7, screenOnMinutes = 42), dao.getByDate(today))
    }
}
