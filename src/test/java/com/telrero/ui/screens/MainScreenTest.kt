/*
 * Compose UI tests that launch MainActivity through ActivityScenario on top of MonitorHarness and
 * check each screen's effect in the stored settings, the database, or the services and activities
 * the app starts. The helpers tap, shows, until and settled all poll for up to five seconds,
 * because the screens read and write settings off the main thread; until and settled also run the
 * main looper's queue on each poll. A test seeds prefs and the database first, then calls launch,
 * and close ends the activity after every test. Started services and activities are read from
 * Robolectric's shadow application, whose queues the tests either drain or peek at.
 */
package com.telrero.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.telrero.MainActivity
import com.telrero.data.db.DailyStats
import com.telrero.data.PresetFactory
import com.telrero.service.MonitorHarness
import com.telrero.service.MonitorService
import com.telrero.service.installLauncherApp
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The app's screens as MainActivity shows them, driven through Compose's test rule.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.telrero"])
class MainScreenTest : MonitorHarness() {

    /**
     * An empty rule hosts no content of its own; it finds the composition of whatever activity
     * ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Kept so close can end the activity; null when a test never launched one.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Unless told otherwise, onboarding is marked complete before the activity starts, so the main
     * screens show instead of the onboarding.
     */
    private fun launch(onboarded: Boolean = true): ActivityScenario<MainActivity> {
        if (onboarded) runBlocking { prefs.setOnboardingComplete(true) }
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    // Compose's main-thread dispatcher is shared by the tests: an activity left composing would
    // keep the next test's screens from settling.
    @After
    fun close() {
        scenario?.close()
        // Running the looper's queue lets the closed activity's remaining posted work finish
        // inside this test.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun tap(text: String) {
        // The screens read the settings off the main thread: the node may show a moment later.
        shows(text)
        // onNodeWithText expects exactly one match, so a text shown twice on screen fails here.
        val node = compose.onNodeWithText(text)
        // The tab bar does not scroll; the tabs' contents do.
        runCatching { node.performScrollTo() }
        node.performClick()
        // The click's effects are recomposed before the next step looks at the screen.
        compose.waitForIdle()
    }

    private fun shows(text: String, substring: Boolean = false) {
        // Counting nodes instead of asserting on one keeps the wait from throwing while the text
        // is still absent; after five seconds waitUntil fails the test.
        compose.waitUntil(5_000) { compose.onAllNodesWithTextCount(text, substring) > 0 }
    }

    /** Waits for work the screens hand to the main thread or to other threads. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(5_000) {
        // Each poll runs what the main looper holds before reading the condition, so results
        // posted back to it are in place.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * The read runs inside runBlocking on every poll and is compared with ==, so settled passes
     * only once the stored value equals expected.
     */
    private fun <T> settled(read: suspend () -> T, expected: T) = until { runBlocking { read() } == expected }

    @Test
    fun onboardingShowsEachStep_savesTheChoices_andIsNotShownAgain() = runBlocking {
        // A fresh install, at night, when the onboarding's catch-all preset holds.
        prefs.setMonitoringEnabled(false)
        toTomorrowNight()
        val scenario = launch(onboarded = false)
        shows("Welcome to Pause.ai")
        tap("Next")
        shows("Usage access")
        shows("Draw over other apps")
        tap("Next")
        shows("When and where?")
        tap("Next")
        shows("What should we detect?")
        // Each tap flips one switch from where the step left it; the settings and the preset
        // checked below show what all five taps give together.
        tap("App switching")
        tap("Long sessions")
        tap("Fast scrolling")
        tap("Unlock bursts")
        tap("Emergency override")
        tap("Next")
        shows("Your daily goal")
        tap("Next")
        shows("Learning week")
        // TelreRoApp's own start of the monitor is not the one looked for.
        while (shadowOf(app).nextStartedService != null) Unit
        tap("Not now")

        // Set up without the learning week, monitoring is on and the monitor started.
        until { shadowOf(app).peekNextStartedService()?.action == MonitorService.ACTION_START }
        assertTrue(prefs.monitoringEnabled.first())
        settled({ prefs.onboardingComplete.first() }, true)
        // Switches are read back by trigger name: app switching ends up disabled and scroll rate
        // does not.
        assertTrue(prefs.isTriggerDisabledSync("RAPID_APP_SWITCHING"))
        assertFalse(prefs.isTriggerDisabledSync("SCROLL_RATE"))
        // The goal step was passed with Next alone, so 120 is the value it showed.
        assertEquals(120, prefs.adaptiveGoalMinutes.first())
        assertFalse(prefs.calibrationEnabledSync)
        // The goal program started without the learning week.
        assertTrue(prefs.getAdaptiveBaselineMinutesSync() > 0)
        shows("Today")

        // The preset the onboarding made follows the choices.
        val made = db.presetDao().getById(PresetFactory.CALIBRATION_DEFAULT_PRESET_ID)!!
        assertEquals(listOf(true, true, false), listOf(made.disableAppSwitch, made.disableSession, made.disableScroll))
        assertEquals(listOf(true, true, true, false), listOf(made.scrollEnabled, made.unlockBurstEnabled, made.emergencyUnlockEnabled, made.showUrgentCall))

        // The monitor the onboarding started makes no block for a long session in it.
        start()
        await("the onboarding's preset") { runBlocking { prefs.activePresetId.first() } == made.id }
        open("a.A")
        // Two minutes past the preset's session threshold: with a threshold of 20 minutes, 22
        // pass, long enough for a long-session block had the preset not turned it off.
        advance((made.sessionThresholdMinutes + 2) * 60_000L)
        assertNoBlock()

        // Recreating rebuilds the activity from the stored settings, where onboarding is now
        // complete, so the welcome text must not appear at all.
        scenario.recreate()
        shows("Today")
        assertEquals(0, compose.onAllNodesWithTextCount("Welcome to Pause.ai", false))
    }

    @Test
    fun theTabsSwitchAndEachShowsItsData() = runBlocking {
        // The preset is built from the live settings and made active with the reason "time
        // matches", which the header joins to the name with a dash.
        db.presetDao().upsert(PresetFactory.fromLivePrefs(prefs, "evening", "Evenings", 10))
        prefs.setActivePreset("evening", "Evenings", "time matches")
        launch()
        shows("Active preset: Evenings — time matches")
        tap("Rules")
        shows("Evenings")
        tap("Progress")
        shows("Baseline week vs your last 7 days.")
        tap("More")
        shows("DURING A BLOCK")
    }

    @Test
    fun pauseForTwoHoursAndResumeChangeWhatTheMonitorReads() = runBlocking {
        prefs.setMonitoringEnabled(true)
        launch()
        // The learning-week question comes first; "Don't show again" turns the week off.
        tap("Don't show again")
        shows("Watching")
        tap("Pause for 2 hours")
        // Two hours ahead less a minute of slack: a bound of a full 120 minutes would miss by the
        // milliseconds already past between tap and poll.
        until { runBlocking { prefs.monitorPausedUntilMs.first() } > System.currentTimeMillis() + 119 * 60_000L }
        shows("Paused until", substring = true)
        tap("Resume monitoring")
        // Resuming clears the pause time to 0.
        settled({ prefs.monitorPausedUntilMs.first() }, 0L)
    }

    @Test
    fun theLearningWeekQuestionsStartTurnsTheWeekOn() = runBlocking {
        launch()
        tap("Start")
        until { ShadowToast.getTextOfLatestToast()?.startsWith("Learning week started") == true }
        // Starting the week turns monitoring on as well.
        assertTrue(prefs.calibrationEnabledSync && prefs.monitoringEnabled.first())
        shows("Learning week: questions instead of blocks")
    }

    @Test
    fun eachBlockSwitchChangesTheMonitorsGlobals() = runBlocking {
        launch()
        tap("More")
        // Each tap flips one switch; the single combined check below holds the state all five
        // reach, with pause media and usage warnings ending off.
        tap("Silence the phone")
        tap("Full airplane mode")
        tap("Pause media")
        tap("End the block when the preset changes")
        tap("Usage warnings")
        until {
            val g = runBlocking { prefs.monitoringGlobals.first() }
            g.silenceDuringBlock && g.fullAirplaneDuringBlock && !g.pauseMediaOnBlock && g.dismissBlockOnPresetChange && !g.toastUsageWarnings
        }
    }

    @Test
    fun anInstalledAppIsAddedToTheWhitelistAndRemoved() = runBlocking {
        // The launcher app gives the whitelist an installed app named Notes to list.
        installLauncherApp(app, "n.Notes", "Notes")
        launch()
        tap("More")
        // The box is found as the toggleable node with a sibling reading Notes, that is, the row
        // of that app.
        val box = compose.onNode(isToggleable() and hasAnySibling(hasText("Notes")))
        box.performScrollTo().performClick()
        until { "n.Notes" in runBlocking { prefs.whitelist.first() } }
        // The box unticks once it shows the app as added.
        until { box.fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.On }
        box.performClick()
        until { "n.Notes" !in runBlocking { prefs.whitelist.first() } }
    }

    @Test
    fun settingsExportedToADocumentComeBackOnImport_aFileThatIsNoBackupIsRefused() = runBlocking {
        val scenario = launch()
        // Deleted first, so a non-empty file afterwards can only come from this export.
        val backup = File(app.cacheDir, "backup.json").apply { delete() }
        // Takes the next start-for-result the activity recorded, the request the last tap made,
        // and returns RESULT_OK with uri as its data; it must follow that tap, or no request is
        // waiting.
        fun answer(uri: Uri) = scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        tap("More")
        tap("Silence the phone")
        // The export must see silencing on, so that the import later can be told apart from the
        // current state.
        settled({ prefs.monitoringGlobals.first().silenceDuringBlock }, true)
        tap("Export settings")
        answer(Uri.fromFile(backup))
        until { ShadowToast.getTextOfLatestToast() == "Settings exported" }
        assertTrue(backup.length() > 0)

        tap("Silence the phone")
        // Silencing is turned off after the export, so only reading the file can bring it back to
        // true.
        settled({ prefs.monitoringGlobals.first().silenceDuringBlock }, false)
        tap("Import settings")
        answer(Uri.fromFile(backup))
        settled({ prefs.monitoringGlobals.first().silenceDuringBlock }, true)

        // Valid text but no backup: the import must refuse it with a message rather than apply it.
        val notABackup = File(app.cacheDir, "notes.json").apply { writeText("shopping list") }
        tap("Import settings")
        answer(Uri.fromFile(notABackup))
        until { ShadowToast.getTextOfLatestToast()?.startsWith("Import failed") == true }
    }

    @Test
    fun progressShowsTheStoredDaysAndMilestones_theGoalIsSetAndTurnedOff() = runBlocking {
        val today = LocalDate.now()
        for (d in 1..14) {
            // Days 8 to 14 hold 200 minutes and days 1 to 7 hold 120, so each recent day is 40 %
            // under the older week, past the 25 % milestone looked for below.
            val minutes = if (d > 7) 200 else 120
            db.dailyStatsDao().upsert(DailyStats(date = today.minusDays(d.toLong()).toString(), screenOnMinutes = minutes, interventionCount = 1))
        }
        launch()
        tap("Progress")
        shows("THIS WEEK vs BASELINE")
        shows("A full week under your baseline")
        shows("25 % off your baseline")

        tap("Set a gradual goal")
        tap("Activate goal")
        settled({ prefs.adaptiveEnabled.first() }, true)
        tap("Turn off")
        settled({ prefs.adaptiveEnabled.first() }, false)
    }

    @Test
    fun withFewerThanSevenDaysEachDayLabelStaysInItsBarsSlot() = runBlocking {
        val day = LocalDate.now().minusDays(1)
        // Only one day is stored, so the chart has a single bar and label.
        db.dailyStatsDao().upsert(DailyStats(date = day.toString(), screenOnMinutes = 90))
        launch()
        tap("Progress")
        shows("LAST 7 DAYS — SCREEN TIME")
        // The days are read from the database after the chart's heading shows.
        shows(day.dayOfWeek.name.take(1))
        val width = compose.onRoot().fetchSemanticsNode().size.width
        val labels = compose.onAllNodes(hasText(day.dayOfWeek.name.take(1))).fetchSemanticsNodes()
        assertTrue(labels.isNotEmpty())
        // A slot is a seventh of the chart, not the whole width the one label would take.
        labels.forEach { assertTrue("${it.size.width} of $width", it.size.width < width / 5) }
    }

    @Test
    fun sendLogsOpensAnEmailChooserHoldingTheLog() {
        // Logged before launch, so the log the screen sends already holds the line.
        com.telrero.data.DiagnosticsLogger(app).log("A LINE FOR SUPPORT")
        launch()
        tap("More")
        tap("Stats and diagnostics →")
        tap("Send diagnostic logs →")
        tap("Send")
        until { shadowOf(app).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        @Suppress("DEPRECATION")
        val email = shadowOf(app).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT)!!.contains("A LINE FOR SUPPORT"))
    }
}

/**
 * Counts matching nodes without asserting, so callers can poll until the count turns non-zero;
 * with substring set, the text may match anywhere in a node.
 */
private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String, substring: Boolean) =
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().size
