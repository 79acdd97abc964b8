/*
 * Drives the running MonitorService through its triggers and checks, through MonitorHarness, that
 * an OverlayService start with the matching reason and a log row follow. Each test stores a copy
 * of the home preset with one trigger brought within reach and starts the service from the intent
 * TelreRoApp sent. It then feeds usage events, broadcasts and clock jumps, and waits for the loop,
 * which runs on its own threads. Further tests follow a block's end through escalation and the
 * day's stats, a refused overlay, a pause and the watchdog worker.
 */
package com.telrero.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.telrero.data.WhitelistManager
import com.telrero.detection.ScrollDetectorService
import com.telrero.engine.TriggerReason
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/**
 * The monitor as the app runs it: TelreRoApp sends START_MONITOR when it starts, the service
 * starts from that intent and its own loop runs the cycles. Usage comes in through
 * UsageStatsManager's shadow. The app's classes are instrumented, so their
 * System.currentTimeMillis() reads Robolectric's clock, which the tests move on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.telrero"])
class MonitorServiceTest : MonitorHarness() {

    /**
     * Reads the text line of the notification posted under NOTIFICATION_ID, or null while none is
     * posted.
     */
    private fun statusText(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .getNotification(MonitorService.NOTIFICATION_ID)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    @Test
    fun appStartRunsTheMonitorInTheForegroundOnTheActivePreset() = runBlocking {
        // The foreground notification and the stored active preset are both in place as soon as
        // arming is over.
        start(home)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals("home", prefs.activePresetId.first())
        // startsWith leaves room for whatever follows the preset's name. A heartbeat above zero
        // shows the loop has written one.
        await("the status text") { statusText()?.startsWith("Active: Home") == true }
        assertTrue(prefs.serviceHeartbeatMs.first() > 0L)

        // Turning monitoring off stops the service.
        prefs.setMonitoringEnabled(false)
        // isStoppedBySelf means the service ended itself after the setting changed, rather than
        // being stopped from outside.
        await("the service to stop") { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun appSwitchingPastTheThresholdBlocks() {
        start(home)
        // Three apps stay under home's switchThreshold of 4. Three more within the 5-minute window
        // cross it.
        open("a.A", "b.B", "c.C")
        assertNoBlock()
        open("d.D", "e.E", "a.A")
        awaitBlock(TriggerReason.RAPID_APP_SWITCHING)
        // The consequences ran before the overlay: media playback was paused.
        val audio = shadowOf(app.getSystemService(android.media.AudioManager::class.java))
        // A non-empty list of dispatched media key events is what shows that playback was paused.
        assertTrue(audio.dispatchedMediaKeyEvents.isNotEmpty())
    }

    @Test
    fun reopeningOneAppPastTheThresholdBlocks() {
        // A switchThreshold of 50 keeps switching out of reach, so only the reopen count of 3 can
        // trigger.
        start(home.copy(switchThreshold = 50, reopenCount = 3))
        // Not A→B→A: a one-second visit between two of A's would be filtered as a bounce.
        open("a.A", "b.B", "c.C", "a.A", "b.B", "c.C", "a.A")
        // a.A has come to the front three times so far. Its fourth time, at the end of the next
        // run, blocks.
        assertNoBlock()
        open("b.B", "c.C", "a.A")
        awaitBlock(TriggerReason.REOPEN_LOOP)
    }

    @Test
    fun aLongSessionInOneAppBlocks() {
        start(home.copy(sessionThresholdMinutes = 20))
        open("a.A")
        // The monitor has seen the app come to the front before the clock jumps.
        await("a.A in front") { service.sessionBehavior.currentForegroundApp == "a.A" }
        // 18 minutes plus the open's one second stay under the 20-minute session threshold. Three
        // more minutes pass it.
        advance(18 * 60_000L)
        assertNoBlock()
        advance(3 * 60_000L)
        awaitBlock(TriggerReason.LONG_SESSION)
    }

    @Test
    fun scrollingPastTheRateBlocks() {
        // The limit is 5 scroll events per minute over a one-minute window. Three scrolls stay
        // under it, and three more make six and block.
        start(home.copy(scrollEnabled = true, scrollHardTriggerEventsPerMin = 5, scrollWindowMinutes = 1))
        open("a.A")
        // The accessibility service counts the scrolls it is shown.
        val detector = Robolectric.buildService(ScrollDetectorService::class.java).create().get()
        fun scroll(times: Int) = repeat(times) {
            detector.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_SCROLLED).apply {
                packageName = "a.A"
                scrollDeltaY = 600
            })
            // Each scroll moves the clock 200 ms and wakes the loop, so six scrolls fall well
            // inside one minute.
            advance(200L)
        }
        scroll(3)
        assertNoBlock()
        scroll(3)
        awaitBlock(TriggerReason.SCROLL_RATE)
    }

    @Test
    fun theDailyScreenOnLimitBlocks() = runBlocking {
        // 58 minutes already on today.
        prefs.setDailyLockResetDate(LocalDate.now().toString())
        // With the reset date set to today, the 58 stored minutes stand as today's total. Two more
        // minutes of use reach the 60-minute limit.
        prefs.setScreenOnMinutesToday(58)
        start(home.copy(maxScreenOnMinutesDaily = 60))
        open("a.A")
        assertNoBlock()
        advance(2 * 60_000L)
        awaitBlock(TriggerReason.DAILY_SCREEN_ON_LIMIT)
        // The body ends in Unit so runBlocking returns Unit, which JUnit needs as a void test
        // method.
        Unit
    }

    @Test
    fun aScreenOnStreakBlocksThoughEachCycleCommitsTheDay() {
        // The streak limit is 30 minutes: 28 minutes stay under it and 31 pass it, although the
        // day is committed on each cycle in between.
        start(home.copy(maxScreenOnStreakMinutes = 30))
        open("a.A")
        advance(28 * 60_000L)
        assertNoBlock()
        advance(3 * 60_000L)
        awaitBlock(TriggerReason.SCREEN_ON_STREAK)
    }

    /**
     * Waits until the service has stored exactly this clock time. This works because nothing moves
     * the clock between the broadcast and the check.
     */
    private fun unlock() {
        app.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
        val at = now()
        await("the unlock") { service.lastUserPresentAtMs == at }
    }

    @Test
    fun rapidUnlocksBlock() {
        start(home.copy(unlockBurstEnabled = true, unlockBurstThreshold = 3, unlockBurstWindowSeconds = 60))
        // The threshold is three unlocks in 60 s: two stay below it and the third reaches it. Each
        // unlock is followed by an app coming to the front, which the last broadcast test shows is
        // what confirms an unlock.
        repeat(2) { unlock(); open("a.A") }
        assertNoBlock()
        unlock()
        open("a.A")
        awaitBlock(TriggerReason.RAPID_UNLOCKS)
    }

    @Test
    fun inAllowListModeAnAppOffTheListBlocks_aListedOrWhitelistedAppDoesNot() = runBlocking {
        // w.W is whitelisted but not on the allow list, b.B is listed, and only a.A is on neither.
        WhitelistManager(app, prefs).addToWhitelist("w.W")
        start(home.copy(allowListModeEnabled = true, allowListPackages = "b.B,c.C"))
        open("b.B")
        assertNoBlock()
        open("w.W")
        assertNoBlock()
        open("a.A")
        awaitBlock(TriggerReason.ALLOW_LIST)
        Unit
    }

    @Test
    fun screenAndUnlockBroadcastsReachTheSessionStreakAndUnlockCounts() {
        start(home.copy(unlockBurstEnabled = true, unlockBurstThreshold = 5))
        open("a.A")
        advance(10 * 60_000L)
        await("the session in a.A") { service.sessionBehavior.currentForegroundApp == "a.A" }
        // Ten minutes after the open, the streak and the day both read 10.
        assertEquals(10, service.screenOnBehavior.currentStreakMinutes(now()))

        // The power manager is set non-interactive to agree with the broadcast before it is sent.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        await("screen off") { service.sessionBehavior.currentForegroundApp == null && !service.screenOnBehavior.screenOn }
        // Screen off ends the streak but keeps the 10 minutes already counted for the day.
        assertEquals(0, service.screenOnBehavior.currentStreakMinutes(now()))
        assertEquals(10, service.screenOnBehavior.effectiveDailyMinutes(now()))

        // The 5 minutes spent off are not counted: 2 more minutes on give a streak of 2 and a day
        // of 10 + 2 = 12.
        advance(5 * 60_000L)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(true)
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        val on = now()
        // Screen on holds back event-based sessions for at least 30 s after it comes on.
        await("screen on") { service.sessionBehavior.suppressEventSessionUntilMs >= on + 30_000L }
        assertTrue(service.screenOnBehavior.screenOn)
        advance(2 * 60_000L)
        assertEquals(2, service.screenOnBehavior.currentStreakMinutes(now()))
        assertEquals(12, service.screenOnBehavior.effectiveDailyMinutes(now()))

        unlock()
        open("a.A")
        // The unlock is counted only once an app has come to the front after it.
        await("the unlock confirmed by an app") { service.unlockBehavior.currentCount() == 1 }
    }

    @Test
    fun pausedMonitoringMakesNoTriggerUntilThePauseEnds() = runBlocking {
        start(home)
        // The test waits for the cached pause, so the six switches below fall inside it.
        prefs.pauseMonitoringForMinutes(10)
        await("the pause") { service.pausedUntilCached > now() }
        open("a.A", "b.B", "c.C", "d.D", "e.E", "a.A")
        assertNoBlock()

        // After 10 minutes the cached pause clears. The further 16 s match what start() lets pass
        // for the arming grace, and then the same six switches block.
        advance(10 * 60_000L)
        await("the pause to end") { service.pausedUntilCached == 0L }
        Thread.sleep(300)
        advance(16_000L)
        open("a.A", "b.B", "c.C", "d.D", "e.E", "a.A")
        awaitBlock(TriggerReason.RAPID_APP_SWITCHING)
        Unit
    }

    @Test
    fun blockEndRecordsTheOutcomeAndTheDaysCountWhichTheNextBlockReads() = runBlocking {
        // Under DAILY_ESCALATION the first block lasts home's cooldownSeconds of 60, and the
        // status reads "Blocked until" its end.
        start(home.copy(durationMode = "DAILY_ESCALATION"))
        open("a.A", "b.B", "c.C", "d.D", "e.E", "a.A")
        val first = awaitBlock(TriggerReason.RAPID_APP_SWITCHING)
        assertEquals(60, first.getIntExtra("cooldown_seconds", 0))
        val id = first.getLongExtra("block_id", 0L)
        assertEquals("Blocked", statusText()?.substringBefore(" until"))

        // The block screen reports its end.
        advance(60_000L)
        val endedAt = now()
        // Reports the end as the block screen would, with the block's id and an end reason. The
        // clock is not moved before the wait, so the stored end equals endedAt.
        controller.withIntent(
            Intent(MonitorService.ACTION_BLOCK_ENDED)
                .putExtra(MonitorService.EXTRA_BLOCK_ID, id)
                .putExtra(MonitorService.EXTRA_END_REASON, "timer")
        ).startCommand(0, 2)
        await("the recorded end") { prefs.getEscalationStateSync().lastBlockEndMs == endedAt }

        // Back in the same app within two minutes, once the quiet after the block is over: a fast
        // return.
        advance(15_000L)
        // a.A comes to the front again 15 s after the end, and the first block's log row is marked
        // RETURNED_FAST.
        open("a.A")
        await("the outcome") { runBlocking { db.interventionLogDao().getByStartedAt(id) }?.outcome == "RETURNED_FAST" }
        // The day's counts are written after the row.
        await("the day's fast return") { runBlocking { db.dailyStatsDao().getByDate(LocalDate.now().toString()) }?.fastReturns == 1 }
        // One block so far today, read from the same day's row.
        assertEquals(1, db.dailyStatsDao().getByDate(LocalDate.now().toString())!!.lockCount)

        // Today's second block lasts twice as long.
        open("a.A", "b.B", "c.C", "d.D", "e.E", "a.A")
        // The second block today lasts 60 × 2 = 120 seconds.
        assertEquals(120, awaitBlock(TriggerReason.RAPID_APP_SWITCHING).getIntExtra("cooldown_seconds", 0))
    }

    @Test
    fun aRefusedOverlayLeavesNoBlockAndReleasesTheGate() = runBlocking {
        // With overlays refused, the allow-list trigger on a.A gives no block and writes no log
        // row.
        ShadowSettings.setCanDrawOverlays(false)
        start(home.copy(allowListModeEnabled = true, allowListPackages = "b.B"))
        open("a.A")
        assertNoBlock()
        assertTrue(db.interventionLogDao().getRecent(10).isEmpty())

        // The gate was released: once the overlay may be drawn, the same app is blocked on the
        // next cycle.
        ShadowSettings.setCanDrawOverlays(true)
        // One second later, the next cycle blocks a.A. It could not do so if the refused attempt
        // had left the gate reserved.
        advance(1_000L)
        awaitBlock(TriggerReason.ALLOW_LIST)
        Unit
    }

    /** Runs ServiceWatchdogWorker once, as WorkManager would. */
    private fun runWatchdog() = runBlocking {
        // Runs the worker's tasks on the calling thread. The progress and foreground updaters
        // throw, so the test fails if the worker uses either.
        val direct = Executor { it.run() }
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0,
            direct, WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> error("no progress") }, ForegroundUpdater { _, _, _ -> error("no foreground") },
        )
        ServiceWatchdogWorker(app, params).doWork()
    }

    /**
     * Takes started services until it finds one for MonitorService. The other intents it passes
     * over are consumed and gone for later reads.
     */
    private fun nextMonitorStart(): Intent? {
        while (true) {
            val started = shadowOf(app).nextStartedService ?: return null
            if (started.component?.className == MonitorService::class.java.name) return started
        }
    }

    @Test
    fun theWatchdogRestartsAMonitorWhoseHeartbeatStopped() = runBlocking {
        start(home)
        await("the heartbeat") { runBlocking { prefs.serviceHeartbeatMs.first() } > 0L }
        // Drains the starts made so far, so that only a start made by the watchdog can be found
        // next.
        while (nextMonitorStart() != null) Unit
        // While the heartbeat is fresh, the watchdog starts nothing.
        runWatchdog()
        assertNull(nextMonitorStart())

        // destroyed keeps tearDown from destroying the service twice. Four minutes with no
        // heartbeat then make the watchdog send ACTION_START.
        controller.destroy()
        destroyed = true
        SystemClock.setCurrentTimeMillis(now() + 4 * 60_000L)
        runWatchdog()
        assertEquals(MonitorService.ACTION_START, nextMonitorStart()?.action)
    }
}
