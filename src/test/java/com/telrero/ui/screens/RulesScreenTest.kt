/*
 * Compose tests of the Rules tab that run the monitor beside the activity and check both sides:
 * what the rule wizard and the list's card actions store in the database, and which preset the
 * monitor then resolves. Screen helpers poll with the main looper run on each pass, take the first
 * node when a text appears more than once, and set sliders through the SetProgress action in
 * screen order. After a change on screen, monitorResolves sends ACTION_REFRESH_PRESETS and
 * advances the fake clock before matching the active preset's name in the service's list.
 * PlaceGeocoder stands in for Geocoder in the tests that configure it, finding the one Address a
 * test puts in found.
 */
package com.telrero.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.telrero.MainActivity
import com.telrero.data.ConfigDefaults
import com.telrero.data.PresetFactory
import com.telrero.detection.ScrollBehavior
import com.telrero.engine.TriggerReason
import com.telrero.service.MonitorHarness
import com.telrero.service.ManualFlagTileService
import com.telrero.service.MonitorService
import com.telrero.service.OverlayService
import com.telrero.service.installLauncherApp
import java.util.Calendar
import java.util.Locale
import kotlin.math.ln
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

/**
 * The Rules tab as MainActivity shows it, with the monitor running beside it: what the wizard and
 * the list's actions store is what the monitor then resolves.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.telrero"])
class RulesScreenTest : MonitorHarness() {

    @get:Rule val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Marks onboarding complete before launch and opens the Rules tab, so every test starts on
     * that tab.
     */
    private fun launch() {
        runBlocking { prefs.setOnboardingComplete(true) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        tap("Rules")
    }

    @After
    fun close() {
        scenario?.close()
        // Running the main looper's queue lets the closed activity's posted work end within this
        // test.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun tap(text: String) {
        shows(text)
        // A text such as "Start learning week" can show more than once, so the first match is
        // taken instead of requiring a single node.
        val node = compose.onAllNodesWithText(text)[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        compose.waitForIdle()
    }

    private fun shows(text: String) = compose.waitUntil(5_000) {
        // Each poll runs the main looper's queue first, since the list fills from work posted back
        // to it.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun slider(index: Int, value: Float) {
        // Sliders are the nodes with SetProgress in screen order, so index counts from the top of
        // the current step; the value is in the slider's own units, as 1080 minutes for 18:00.
        val node = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[index]
        runCatching { node.performScrollTo() }
        node.performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        compose.waitForIdle()
    }

    /** The first card's switch, once the list shows it turned. */
    private fun toggleFirstCard(on: Boolean) {
        // The first toggleable node is the top card's switch; the wait compares its state with
        // ToggleableState(on), which maps true to On and false to Off.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.waitUntil(5_000) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            compose.onAllNodes(isToggleable())[0].fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState(on)
        }
    }

    /** The lines [text] takes on screen. */
    private fun lineCount(text: String): Int {
        val layouts = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the node's layout; single fails if the node
        // gives none or more than one.
        compose.onAllNodesWithText(text)[0].performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.single().lineCount
    }

    /**
     * A text field is matched by its set-text action together with its label among its text
     * values.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun next(times: Int) = repeat(times) { tap("Next") }

    /** The preset the monitor resolved, as the monitor holds it. */
    private fun activePreset() = runBlocking { prefs.activePresetId.first() }.let { id -> service.allPresets.firstOrNull { it.id == id }?.name }

    /** The list's action tells the monitor, which then resolves [name]. */
    private fun monitorResolves(name: String) {
        // The refresh makes the monitor reload presets; a second of fake time lets it act before
        // the poll.
        toMonitor(MonitorService.ACTION_REFRESH_PRESETS)
        advance(1_000L)
        await("$name active") { activePreset() == name }
    }

    private fun locationOn() {
        // Fine and coarse only, plus the network provider the simulated locations come from.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)!!).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    /**
     * Stamped with the fake clock and elapsed realtime so the location reads as current.
     */
    private fun fix(lat: Double, lng: Double) = shadowOf(app.getSystemService(LocationManager::class.java)!!).simulateLocation(
        Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = 20f
            time = now()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        },
    )

    @Test
    @Config(shadows = [PlaceGeocoder::class])
    fun aRuleMadeInTheWizardIsStoredListed_andTheMonitorMakesItActiveOnAWeekdayEveningAtItsPlace() = runBlocking {
        // Any search now finds Berlin at 52.0, 13.0, the place the simulated location below lands
        // near.
        PlaceGeocoder.found = Address(Locale.US).apply { latitude = 52.0; longitude = 13.0; locality = "Berlin" }
        installLauncherApp(app, "n.Notes", "Notes")
        locationOn()
        // Adding seven days before setting the weekday lands on a Wednesday more than two days
        // ahead whatever the locale's first weekday, so the clock only moves forward; the minutes
        // stay those of now, inside 19:00 to 20:00.
        val wednesdayEvening = Calendar.getInstance().apply {
            timeInMillis = now()
            add(Calendar.DAY_OF_YEAR, 7)
            set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY)
            set(Calendar.HOUR_OF_DAY, 19)
        }.timeInMillis
        // Set before the monitor starts, so its first view of the time is Wednesday evening.
        SystemClock.setCurrentTimeMillis(wednesdayEvening)
        start(home)
        launch()
        tap("New rule")
        shows("Step 1 of 6")
        field("Name").performTextReplacement("Evenings")
        next(1)

        // Weekdays from 18:00 to 22:00, within 500 m of a place, both needed.
        tap("Schedule")
        // 1080 and 1320 minutes after midnight are 18:00 and 22:00, stored unchanged as the
        // schedule's start and end.
        slider(0, 1080f)
        slider(1, 1320f)
        // Turning Saturday and Sunday off leaves five days on.
        tap("Sat")
        tap("Sun")
        tap("Place")
        field("Search address").performTextInput("Alexanderplatz")
        tap("Find")
        shows("Found: Berlin")
        // The third slider on this step is the radius, 500 m.
        slider(2, 500f)
        // Both makes time and place required together, stored as requireBothTimeAndLocation.
        tap("Both")
        // From step 2 to step 4, the thresholds.
        next(2)

        // Thresholds and an allow list.
        slider(0, 25f)
        // The allow list's switch is the step's last; once on, the apps' boxes follow it.
        compose.onAllNodes(isToggleable()).onLast().apply { performScrollTo() }.performClick()
        shows("Notes")
        // With the switch on, the last toggleable is the Notes box, which puts n.Notes on the
        // allow list.
        compose.onAllNodes(isToggleable()).onLast().apply { performScrollTo() }.performClick()
        next(1)

        // A fixed block of five minutes.
        tap("Fixed")
        // The test places the knob by a log scale where position p means 7200^p seconds: ln 300 /
        // ln 7200 ≈ 5.704 / 8.882 ≈ 0.642, which gives 300 s, five minutes.
        slider(0, (ln(300.0) / ln(7200.0)).toFloat())
        next(1)
        // The summary step shows the mode with its five-minute start.
        shows("FIXED from 5m")
        tap("Save rule")
        shows("Evenings")

        val rule = db.presetDao().getAllOnce().single { it.name == "Evenings" }
        // The mask has five bits set, one for each weekday left on.
        assertEquals(listOf(1080, 1320, 0b0111110), listOf(rule.scheduleStartMin, rule.scheduleEndMin, rule.scheduleDaysMask))
        assertEquals(listOf(52.0, 13.0, 500.0), listOf(rule.locationLatitude, rule.locationLongitude, rule.locationRadiusMeters.toDouble()))
        assertTrue(rule.scheduleEnabled && rule.locationEnabled && rule.requireBothTimeAndLocation && rule.allowListModeEnabled)
        assertEquals("n.Notes", rule.allowListPackages)
        assertEquals(25, rule.sessionThresholdMinutes)
        // The five minutes are stored as cooldownSeconds 300, with escalation off.
        assertEquals(listOf("FIXED", "300", "false"), listOf(rule.durationMode, "${rule.cooldownSeconds}", "${rule.escalationEnabled}"))

        // At the place on Wednesday evening the monitor chooses it.
        toMonitor(MonitorService.ACTION_REFRESH_PRESETS)
        // 0.0005 degrees from the centre is about 65 m away, inside the 500 m radius, and the
        // clock already reads Wednesday evening.
        fix(52.0005, 13.0005)
        advance(2_000L)
        await("the new rule active") { activePreset() == "Evenings" }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun editToggleDuplicateDefaultAndDelete_eachShowsInTheListAndInWhatTheMonitorResolves() = runBlocking {
        // A second preset from home with priority 5, not default.
        db.presetDao().upsert(home.copy(id = "work", name = "Work", isDefault = false, priority = 5))
        start(home)
        await("the default") { activePreset() == "Home" }
        launch()

        // Cards are in the monitor's order: Work (priority 5) first.
        tap("Default")
        shows("Work (default)")
        // Each of the default's actions reads on one line.
        listOf("Edit", "Duplicate", "Not default", "Delete").forEach { assertEquals(it, 1, lineCount(it)) }
        monitorResolves("Work")

        tap("Edit")
        field("Name").performTextReplacement("Office")
        // From step 1 to the thresholds step; the session slider goes to 25, then two steps on to
        // save.
        next(3)
        slider(0, 25f)
        next(2)
        tap("Save rule")
        shows("Office (default)")
        // The edit keeps the id "work"; only the name changed.
        monitorResolves("Office")
        // A tap on the tile recomputes the rule from its baseline and the votes: the edit stays.
        Robolectric.buildService(ManualFlagTileService::class.java).create().get().onClick()
        toMonitor(MonitorService.ACTION_MANUAL_FLAG)
        awaitBlock(TriggerReason.MANUAL)
        // The flag recomputes the rule from its baseline and the votes, yet the stored threshold
        // of the edited rule stays 25.
        assertEquals(25, db.presetDao().getById("work")!!.sessionThresholdMinutes)

        // With the default rule's switch off the monitor falls back to Home, and returns to Office
        // once it is on again.
        toggleFirstCard(on = false)
        monitorResolves("Home")
        toggleFirstCard(on = true)
        monitorResolves("Office")

        // Duplicate adds a disabled copy with priority -1, so Office is still the one resolved.
        tap("Duplicate")
        shows("Office (copy)")
        val copy = db.presetDao().getAllOnce().single { it.name == "Office (copy)" }
        assertFalse(copy.isEnabled)
        assertEquals(-1, copy.priority)
        monitorResolves("Office")

        // Delete acts on the first card, Office.
        tap("Delete")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Office (default)").fetchSemanticsNodes().isEmpty() }
        monitorResolves("Home")
        // The delete removes the stored row, not just the card.
        assertEquals(null, db.presetDao().getById("work"))
    }

    @Test
    fun theCompulsionFormulaTurnedOffCountsNoScrollingAsCompulsive() = runBlocking {
        launch()
        tap("New rule")
        shows("Step 1 of 6")
        // From step 1 to step 4, the tuning step.
        next(3)
        // The tuning step's switches: daily limit, scrolling, then the compulsion formula.
        compose.onAllNodes(isToggleable())[2].apply { performScrollTo() }.performClick()
        // The formula's off state is stored as a first weight of 0 in the monitor's globals.
        await("the formula off") { runBlocking { prefs.monitoringGlobals.first() }.compulsionW1 == 0f }
        val g = prefs.monitoringGlobals.first()

        // Two minutes of steady scrolling under the strict template's rate, in a one-minute window.
        val scroll = ScrollBehavior().apply { updateWeights(g.compulsionW1, g.compulsionW2, g.compulsionW3, g.compulsionBias) }
        // A fixed start time for the behavior's clock.
        val t0 = 1_800_000_000_000L
        scroll.initialize(t0)
        // 24 calls 5 s apart cover 120 s; the raw count grows by 3 a call, 36 events a minute in a
        // one-minute window, with the hard trigger set to 0.
        val results = (1..24).map { i ->
            scroll.evaluate(
                enabled = true, currentApp = "a.A", scrollWindowMinutes = 1,
                compulsionThreshold = ConfigDefaults.scrollCompulsionThreshold(50), now = t0 + i * 5_000L,
                scrollHardTriggerEventsPerMin = 0, rawCounts = mapOf("a.A" to i * 3), velocity = 1f, dwellSeconds = 2f, globalRaw = i * 3,
            )
        }
        assertTrue(results.none { it.compulsionTriggered })
    }

    @Test
    @Config(shadows = [PlaceGeocoder::class])
    fun aPlaceThatCannotBeHadGivesItsMessage_andTheRuleStaysAsItWas() = runBlocking {
        // With nothing found, the geocoder returns an empty list for every search.
        PlaceGeocoder.found = null
        val park = home.copy(id = "park", name = "Park", isDefault = false, locationEnabled = true, locationLatitude = 52.0, locationLongitude = 13.0)
        db.presetDao().upsert(park)
        launch()
        tap("Edit")
        next(1)

        // Without the permission: the request is refused.
        tap("Use current location")
        scenario!!.onActivity { activity ->
            val asked = shadowOf(activity).lastRequestedPermission
            // The permission request is answered as refused, with the request's own code and
            // permissions.
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Location permission denied." }

        // With it, but location services off: the settings open.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Permission is held now, but location services are off.
        shadowOf(app.getSystemService(LocationManager::class.java)!!).setLocationEnabled(false)
        tap("Use current location")
        assertEquals("Location services are off. Enable them in Settings.", ShadowToast.getTextOfLatestToast())
        // The settings screen is the next activity started.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // An address that finds nothing.
        field("Search address").performTextInput("Nowhere at all")
        tap("Find")
        compose.waitUntil(5_000) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.startsWith("Couldn't find that address") == true
        }

        // From step 2 to step 6, where the rule is saved.
        next(4)
        tap("Save rule")
        shows("Park")
        // Saving stamps the rule's baseline; its values are what was stored.
        assertEquals(park, db.presetDao().getById("park")!!.copy(baselineJson = "", baselineAtMs = 0L))
    }

    @Test
    fun theLearningWeekStartsFromItsCard_popupsComeInsteadOfBlocks_itStops_andARestartBeginsAnew() = runBlocking {
        // The learning week's catch-all preset is the night's, 22:00 to 07:00.
        toTomorrowNight()
        start(home)
        launch()
        // The first tap opens the sheet that shows LEARN FROM; the second starts the week.
        tap("Start learning week")
        shows("LEARN FROM")
        tap("Start learning week")
        await("the learning week") { prefs.calibrationEnabledSync && prefs.calibrationStartMsSync > 0L }
        // The start it sent reaches the running monitor.
        var sent: android.content.Intent? = null
        // The shadow only records the app's start request, so the test finds it among the recorded
        // starts and delivers it to the running monitor through the controller.
        await("the monitor's start") { sent = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action == MonitorService.ACTION_START }; sent != null }
        controller.withIntent(sent).startCommand(0, 3)
        assertTrue(prefs.monitoringEnabled.first())
        val context = db.presetDao().getById(PresetFactory.CALIBRATION_DEFAULT_PRESET_ID)!!
        shows("Stop learning week")

        // A long session in the learning week's preset brings the learning popup, not a block.
        advance(60_000L)
        await("the context preset") { runBlocking { prefs.activePresetId.first() } == context.id }
        open("a.A")
        // One minute past that preset's session threshold.
        advance((context.sessionThresholdMinutes + 1) * 60_000L)
        // In the learning week the overlay is asked for the calibration popup instead of a block.
        assertTrue(awaitBlock(TriggerReason.LONG_SESSION).getBooleanExtra(OverlayService.EXTRA_IS_CALIBRATION, false))

        val firstStart = prefs.calibrationStartMsSync
        tap("Stop learning week")
        await("stopped") { !prefs.calibrationEnabledSync }

        // The new week learns from no long sessions: the context preset kept from the first follows.
        advance(2 * 24 * 60 * 60_000L)
        tap("Start learning week")
        // Turning long sessions off in the sheet means the new week does not learn from them.
        tap("Long sessions")
        tap("Start learning week")
        await("restarted") { prefs.calibrationEnabledSync && prefs.calibrationStartMsSync > firstStart + 24 * 60 * 60_000L }
        // The same context preset is kept and now has long sessions turned off.
        assertTrue(db.presetDao().getById(context.id)!!.disableSession)
    }
}

/** A geocoder that finds [found], or no place, by any name it is given. */
@Implements(Geocoder::class)
class PlaceGeocoder {
    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> = listOfNotNull(found)

    companion object {
        // Companion state shared by every test that uses the shadow, so each sets it before
        // searching.
        var found: Address? = null

        // Geocoder.isPresent is static, so its shadow is a @JvmStatic companion member; true
        // reports a geocoder available.
        @JvmStatic
        @Implementation
        fun isPresent() = true
    }
}
