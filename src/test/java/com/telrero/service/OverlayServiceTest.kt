/*
 * Shows the block screen the running monitor asks for, and checks what it displays, what its
 * controls do and what it sends back. showBlock raises a block through the harness and starts
 * OverlayService with that intent. semantics walks every window's Compose tree, so texts and tap
 * can read and press controls by their labels. toMonitor hands the overlay's intents on to
 * MonitorService. Frames wait on a paused choreographer and advance only through idle, and
 * closeTheOverlay destroys the service so that no composition outlives its test.
 */
package com.telrero.service

import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.telrero.data.PresetFactory
import com.telrero.data.db.BlockTask
import com.telrero.engine.TriggerReason
import java.io.File
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * The block screen from a trigger of the running monitor: the OverlayService start it asked for is
 * run, its window is read through the WindowManager's shadow and its Compose tree through the
 * semantics the screen reader uses; what the overlay sends back is delivered to the monitor.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.telrero"], qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayServiceTest : MonitorHarness() {

    /**
     * Set by showBlock, or by a test that starts the overlay itself. closeTheOverlay destroys it
     * only once it is set.
     */
    private lateinit var overlay: ServiceController<OverlayService>
    /**
     * Every view added through the WindowManager. The block screen is one of them, so an empty
     * list means it was removed.
     */
    private val windows: List<View>
        get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

    // Compose draws a frame when the clock reaches it: the choreographer does not move the clock
    // itself, or the block screen's endless animation would run the block out.
    @Before
    fun holdTheFrames() = ShadowChoreographer.setPaused(true)

    // Compose's main-thread dispatcher is shared by the tests: a window left composing would leave
    // it waiting on a frame that the next test never runs.
    @After
    fun closeTheOverlay() {
        // Destroying the overlay removes its window. Three frame steps then let the composition
        // wind down before the next test.
        if (::overlay.isInitialized) overlay.destroy()
        repeat(3) { idle() }
    }

    /** A few frames' time. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** The block the monitor asked for, started as the system starts the service. */
    private fun showBlock(reason: TriggerReason): Intent {
        // Six front-app changes within seconds cross home's switchThreshold of 4, so the reason
        // passed must be the one this sequence raises.
        open("a.A", "b.B", "c.C", "d.D", "e.E", "a.A")
        val block = awaitBlock(reason)
        // The intent the monitor asked for is delivered unchanged, with startId 1, as a system
        // start would deliver it.
        overlay = Robolectric.buildService(OverlayService::class.java, block).create().startCommand(0, 1)
        idle()
        return block
    }

    /**
     * Finds the Compose roots anywhere in each window's view tree, then flattens their unmerged
     * semantics trees depth-first. Each text stays on its own node with its own parent chain.
     */
    private fun semantics(): List<SemanticsNode> {
        val roots = mutableListOf<ViewRootForTest>()
        fun find(v: View) {
            if (v is ViewRootForTest) roots += v
            if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        windows.forEach(::find)
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots.forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /**
     * Every text value of every node, in tree order. One node may hold several.
     */
    private fun texts() = semantics().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Taps the control that holds this text. */
    private fun tap(label: String) {
        // The node carrying the label is often not the clickable one. tap waits until the label
        // shows, climbs to the nearest ancestor with an OnClick action and invokes it directly. It
        // throws if no ancestor is clickable.
        fun find() = semantics().firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        await(label) { idle(); find() != null }
        var node = find()
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Draws the one window into a bitmap and saves it as a PNG under target/screens. Native
     * graphics mode gives real pixels. single() fails unless exactly one window exists.
     */
    private fun picture(name: String) {
        val v = windows.single()
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("target/screens/$name.png").apply { parentFile!!.mkdirs() }.outputStream()
            .use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun aBlockShowsItsScreenUntilTheTimeRunsOutAndTheMonitorRecordsTheEnd() {
        start(home)
        val block = showBlock(TriggerReason.RAPID_APP_SWITCHING)
        val shown = texts()
        // The countdown of the 60-second block reads 50 to 59 seconds or 1:00, depending on how
        // far the clock has moved since the start.
        assertTrue(shown.toString(), "Rapid app switching detected" in shown && "Home" in shown && "remaining" in shown)
        assertTrue(shown.toString(), shown.any { it.matches(Regex("5\\ds|1:00")) })
        assertTrue(shadowOf(overlay.get()).lastForegroundNotification != null)
        picture("block")

        // 61 s passes the 60-second cooldown. The window goes, and the overlay reports a natural
        // end for the same block id, which the monitor then records.
        advance(61_000L)
        idle()
        assertTrue(windows.isEmpty())
        val ended = toMonitor()
        assertEquals(MonitorService.ACTION_BLOCK_ENDED, ended.action)
        assertEquals(block.getLongExtra(OverlayService.EXTRA_BLOCK_ID, 0L), ended.getLongExtra(MonitorService.EXTRA_BLOCK_ID, 0L))
        assertEquals("natural-end", ended.getStringExtra(MonitorService.EXTRA_END_REASON))
        await("the recorded end") { prefs.getEscalationStateSync().lastBlockEndMs > 0L }
    }

    @Test
    fun anAllowedAppOpensBesideTheBlock_anUrgentCallDials_anEmergencyOverrideEndsIt() {
        // Maps gets a launcher activity and is listed in allowedDuringBlock, so the block screen
        // can offer it by its label.
        installLauncherApp(app, "m.Maps", "Maps")
        start(home.copy(emergencyUnlockEnabled = true, showUrgentCall = true, allowedDuringBlock = "m.Maps"))
        showBlock(TriggerReason.RAPID_APP_SWITCHING)

        tap("Open Maps")
        assertEquals("m.Maps", shadowOf(app).nextStartedActivity.`package`)
        // Opening the allowed app hides the block window instead of removing it.
        assertEquals(View.GONE, windows.single().visibility)
        // Two readings of another app bring the block back.
        open("a.A")
        await("the block back") { idle(); windows.single().visibility == View.VISIBLE }

        // The first tap reveals the call options, and the second dials.
        tap("Need to call someone?")
        tap("Phone")
        assertEquals(Intent.ACTION_DIAL, shadowOf(app).nextStartedActivity.action)

        // The override removes the window at once and sends emergency-unlock as the end reason.
        tap("Emergency override")
        assertTrue(windows.isEmpty())
        assertEquals("emergency-unlock", toMonitor().getStringExtra(MonitorService.EXTRA_END_REASON))
    }

    @Test
    fun aReduceBlockOffersTasksAndADoneTaskShortensIt() = runBlocking {
        val dao = db.blockTaskDao()
        // Three tasks an hour old, each one millisecond newer than the last. upsert returns the
        // newest task's id for the checks below.
        val older = now() - 3_600_000L
        dao.upsert(BlockTask(title = "Water the plants", createdAtMs = older))
        dao.upsert(BlockTask(title = "Call the bank", createdAtMs = older + 1))
        val newest = dao.upsert(BlockTask(title = "Take a walk", createdAtMs = older + 2))
        start(home.copy(tasksMode = "REDUCE"))
        val block = showBlock(TriggerReason.RAPID_APP_SWITCHING)
        await("the tasks") { idle(); "Take a walk" in texts() }
        assertTrue("Call the bank" in texts())
        // Only the two newest tasks are offered, and the oldest is left out.
        assertTrue("Water the plants" !in texts())

        // Done is tapped 31 s into the block. The task is marked done and credited with this
        // block's id.
        advance(31_000L)
        tap("Done")
        await("the task done") { idle(); runBlocking { dao.getById(newest)!!.completedAtMs } > 0L }
        val id = block.getLongExtra(OverlayService.EXTRA_BLOCK_ID, 0L)
        assertEquals(id, dao.getById(newest)!!.creditedBlockId)
        // A quarter of the 60 s block comes off its end, and the monitor is told.
        val updated = toMonitor()
        // 60 / 4 = 15 s come off the end, so the update carries the original end minus 15 000 ms,
        // and the done task leaves the list.
        assertEquals(MonitorService.ACTION_BLOCK_UPDATED, updated.action)
        assertEquals(block.getLongExtra(OverlayService.EXTRA_END_AT_MS, 0L) - 15_000L, updated.getLongExtra(MonitorService.EXTRA_BLOCK_END_AT_MS, 0L))
        await("the message") { idle(); "Nice. −15s for completing a task" in texts() }
        assertTrue("Take a walk" !in texts())
    }

    @Test
    fun theFairnessAnswerIsStoredOnTheBlocksLogRowAndTheBlockGoesOn() = runBlocking {
        start(home)
        val id = showBlock(TriggerReason.RAPID_APP_SWITCHING).getLongExtra(OverlayService.EXTRA_BLOCK_ID, 0L)
        // The answer is stored on the log row whose start time is the block id. The block goes on,
        // with exactly one window still open.
        tap("Too late")
        await("the feedback") { runBlocking { db.interventionLogDao().getByStartedAt(id) }?.feedback == "TOO_LATE" }
        assertTrue(texts().any { it.startsWith("Saved — Home will adjust slowly") })
        assertEquals(1, windows.size)
    }

    @Test
    fun theLearningWeekShowsThePopup_recordsItsAnswers_andEndsInTheCalibratedPreset() = runBlocking {
        // The learning week is on, and the stored preset takes the calibration default id with a
        // 20-minute session limit, which 21 minutes pass.
        prefs.startCalibration()
        val learning = home.copy(id = PresetFactory.CALIBRATION_DEFAULT_PRESET_ID, sessionThresholdMinutes = 20)
        start(learning)
        open("a.A")
        advance(21 * 60_000L)
        val popup = awaitBlock(TriggerReason.LONG_SESSION)
        // The block is flagged as calibration. It is started here by hand, because showBlock would
        // wait for a rapid-switching block.
        assertTrue(popup.getBooleanExtra(OverlayService.EXTRA_IS_CALIBRATION, false))
        overlay = Robolectric.buildService(OverlayService::class.java, popup).create().startCommand(0, 1)
        idle()
        assertTrue(texts().toString(), "Extended screen session" in texts() && "Too soon" in texts())

        val id = popup.getLongExtra(OverlayService.EXTRA_BLOCK_ID, 0L)
        // The intention answer is written to the block's log row, and today is stored as the day
        // it was asked.
        tap("Just killing time")
        await("the intention") { prefs.intentionAskedDateSync == LocalDate.now().toString() }
        assertEquals("KILLING_TIME", db.interventionLogDao().getByStartedAt(id)!!.intent)

        // Too soon closes the popup and is sent as the end reason. It is also stored as feedback
        // and raises the stored session limit above 20.
        tap("Too soon")
        await("the popup gone") { idle(); windows.isEmpty() }
        assertEquals("learning-feedback:TOO_SOON", toMonitor().getStringExtra(MonitorService.EXTRA_END_REASON))
        assertEquals("TOO_SOON", db.interventionLogDao().getByStartedAt(id)!!.feedback)
        // "Too soon" makes the long-session limit less sensitive.
        await("the recomputed limit") { runBlocking { db.presetDao().getById(learning.id)!!.sessionThresholdMinutes } > 20 }

        // Seven days on, the calibrated preset exists and the learning week is off.
        advance(7 * 24 * 60 * 60_000L)
        await("the calibrated preset") { runBlocking { db.presetDao().getById("calibrated-preset") } != null }
        await("the week's end") { !prefs.calibrationEnabledSync }
    }

    @Test
    fun silenceHoldsDoNotDisturbThroughTheBlockAndRestoresItAfter() = runBlocking {
        // Silence during blocks is on and notification policy access is granted. Music starts at
        // volume 7 with nothing filtered.
        prefs.setSilenceDuringBlock(true)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        val audio = app.getSystemService(AudioManager::class.java)!!
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        start(home)
        showBlock(TriggerReason.RAPID_APP_SWITCHING)
        // During the block, music is muted, only alarms get through, and playback was paused with
        // a media key.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.currentInterruptionFilter)
        assertTrue(shadowOf(audio).dispatchedMediaKeyEvents.isNotEmpty())

        // Turned off during the block, do-not-disturb comes back on.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        // Two seconds after the user clears do-not-disturb, the block has put the alarms-only
        // filter back.
        advance(2_000L)
        idle()
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.currentInterruptionFilter)

        // Once the 60-second block has ended, the volume of 7 and the unfiltered mode are both
        // back.
        advance(60_000L)
        idle()
        assertTrue(windows.isEmpty())
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
    }

    @Test
    fun aBlockThatReplacesASilentOfflineOneLeavesDoNotDisturbAndTheRadiosAlone() = runBlocking {
        // Silence and full airplane mode are both on, so the first block turns Wi-Fi off and
        // filters to alarms.
        prefs.setSilenceDuringBlock(true)
        prefs.setFullAirplaneDuringBlock(true)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        Settings.Global.putInt(app.contentResolver, Settings.Global.WIFI_ON, 1)
        start(home)
        val first = showBlock(TriggerReason.RAPID_APP_SWITCHING)
        await("the radios off") { Settings.Global.getInt(app.contentResolver, Settings.Global.WIFI_ON, 1) == 0 }
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.currentInterruptionFilter)

        // The next block asks for neither; what the user then turns on stays on.
        overlay.withIntent(Intent(first).putExtra(OverlayService.EXTRA_BLOCK_ID, first.getLongExtra(OverlayService.EXTRA_BLOCK_ID, 0L) + 1)
            .putExtra(OverlayService.EXTRA_SILENCE_ENABLED, false).putExtra(OverlayService.EXTRA_FULL_AIRPLANE_MODE, false)).startCommand(0, 2)
        // The second start reaches the same service with startId 2, the next block id and both
        // features off. The user's changes after it survive four one-second ticks of the clock.
        idle()
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        Settings.Global.putInt(app.contentResolver, Settings.Global.WIFI_ON, 1)
        repeat(4) { advance(1_000L); idle(); Thread.sleep(100) }
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
        assertEquals(1, Settings.Global.getInt(app.contentResolver, Settings.Global.WIFI_ON, 0))
    }
}
