/*
 * Robolectric tests that reach the monitor through the routes the system itself uses: a Quick
 * Settings tile click, accessibility events handed to ScrollDetectorService, and network locations
 * simulated on the shadow LocationManager. Most tests start the monitor with the home preset, move
 * the fake clock with advance and then poll with await until the monitor's state or the database
 * shows the result. ScrollDetectorService keeps its foreground package, scroll count and direction
 * filter in companion state that outlives a single test, so the scroll test resets the count first
 * and puts the filter back to ANY.
 */
package com.telrero.service

import android.Manifest
import android.app.NotificationManager
import android.app.Notification
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import com.telrero.data.db.InterventionLog
import com.telrero.detection.ScrollDetectorService
import com.telrero.engine.TriggerReason
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The ways in that the system starts, each from the component's own start: the Quick Settings
 * tile, the accessibility service's events, and location fixes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.telrero"])
class SystemEntryPointsTest : MonitorHarness() {

    @Test
    fun tappingTheTileRunsTheManualFlagToABlockInTheLog() = runBlocking {
        start(home)
        open("a.A")
        // The monitor gets ACTION_MANUAL_FLAG from the test right after the click, so the block
        // awaited next comes from that action.
        Robolectric.buildService(ManualFlagTileService::class.java).create().get().onClick()
        toMonitor(MonitorService.ACTION_MANUAL_FLAG)
        awaitBlock(TriggerReason.MANUAL)
        // Only log rows of KIND_MANUAL_FLAG among the ten most recent are counted; one flag must
        // give exactly one such row.
        assertEquals(1, db.interventionLogDao().getRecent(10).count { it.kind == InterventionLog.KIND_MANUAL_FLAG })
    }

    @Test
    fun theAccessibilityServiceGivesTheAppInFront_turnedOffTheMonitorReadsUsageEventsAgain() {
        start(home)
        val detector = Robolectric.buildService(ScrollDetectorService::class.java).create().get()
        // The event carries only a window-state change and a package name, which is all the
        // detector is given to report the app in front.
        detector.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = "s.Social" })
        advance(1_000L)
        await("s.Social in front") { service.sessionBehavior.currentForegroundApp == "s.Social" }

        // Unbinding turns the service off and clears the companion's package, so the monitor must
        // then find b.B without the detector.
        detector.onUnbind(Intent())
        assertNull(ScrollDetectorService.currentForegroundPackage)
        open("b.B")
        await("b.B in front") { service.sessionBehavior.currentForegroundApp == "b.B" }
    }

    @Test
    fun withoutScrollDeltasTheListsMoveGivesTheDirection_notTheItemsShown() {
        val detector = Robolectric.buildService(ScrollDetectorService::class.java).create().get()
        // The minute count is companion state and may still hold events from earlier tests.
        ScrollDetectorService.resetMinuteCount()
        ScrollDetectorService.setDirectionFilter(ScrollDetectorService.ScrollDirectionFilter.UP_ONLY)
        // Items 10 to 15 are shown, then 5 to 10 as the list goes back, then 8 to 13.
        for (from in listOf(10, 5, 8)) {
            // With both deltas zero the direction can only come from how the indexes move: 10 to 5
            // goes back up the list and 5 to 8 goes on down, so under UP_ONLY the expected count
            // of 1 is that one move back.
            detector.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_SCROLLED).apply {
                packageName = "s.Social"; fromIndex = from; toIndex = from + 5; scrollDeltaX = 0; scrollDeltaY = 0
            })
        }
        // The filter is put back before the assert, so a failing assert leaves no UP_ONLY filter
        // for later tests.
        ScrollDetectorService.setDirectionFilter(ScrollDetectorService.ScrollDirectionFilter.ANY)
        assertEquals(1, ScrollDetectorService.scrollEventsThisMinute.value)
    }

    /**
     * The location is stamped with the fake clock's time and elapsed realtime, so it reads as
     * current; 20 m accuracy is small beside the 300 m radius.
     */
    private fun fix(lat: Double, lng: Double) {
        val lm = app.getSystemService(LocationManager::class.java)!!
        shadowOf(lm).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = lat
            longitude = lng
            accuracy = 20f
            time = now()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /**
     * A non-default place preset of priority 10 covering 300 m around 52.0, 13.0.
     */
    private val park = home.copy(
        id = "park", name = "Park", isDefault = false, priority = 10,
        locationEnabled = true, locationLatitude = 52.0, locationLongitude = 13.0, locationRadiusMeters = 300f,
    )

    @Test
    fun aPlaceMakesItsPresetActive_leavingItEndsIt_withoutBackgroundLocationTheUserIsTold() = runBlocking {
        // Fine and coarse location only, with no background permission, which is the case the
        // warning below is about.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)!!).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        db.presetDao().upsert(park)
        start(home)
        await("the location warning") {
            shadowOf(app.getSystemService(NotificationManager::class.java)!!).allNotifications.any {
                it.extras.getCharSequence(Notification.EXTRA_TEXT)?.startsWith("Location presets need location access") == true
            }
        }

        // 0.0005 degrees is about 56 m north and 34 m east at this latitude, some 65 m from the
        // centre, well inside the 300 m radius.
        fix(52.0005, 13.0005)
        advance(2_000L)
        // await takes a plain predicate, so the suspending flow read is wrapped in runBlocking.
        await("the park preset") { runBlocking { prefs.activePresetId.first() } == "park" }

        // The next network update comes a minute later, from elsewhere.
        advance(60_000L)
        // 0.05 degrees each way is about 5.6 km north and 3.4 km east, some 6.5 km out, far
        // outside the radius.
        fix(52.05, 13.05)
        advance(2_000L)
        await("back to the default preset") { runBlocking { prefs.activePresetId.first() } == "home" }
    }

    @Test
    fun aBlockChosenByPlaceEndsOnRecheckOnceThePlaceNoLongerMatches() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)!!).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // With this setting on, a change of preset may end a running block, which the recheck
        // below relies on.
        prefs.setDismissBlockOnPresetChange(true)
        db.presetDao().upsert(park)
        start(home)
        fix(52.0005, 13.0005)
        advance(2_000L)
        await("the park preset") { runBlocking { prefs.activePresetId.first() } == "park" }
        // Six opens across five apps in a row are what raise the RAPID_APP_SWITCHING block here.
        open("a.A", "b.B", "c.C", "d.D", "e.E", "a.A")
        val block = awaitBlock(TriggerReason.RAPID_APP_SWITCHING)
        // The block was raised under a preset chosen by place, and its intent asks the overlay to
        // offer the location check.
        assertEquals(true, block.getBooleanExtra(OverlayService.EXTRA_SHOW_LOCATION_CHECK, false))

        // Half a minute on, "I left this place" on the block screen, and a fresh fix elsewhere.
        advance(31_000L)
        fix(52.05, 13.05)
        // The recheck goes straight to the running service through the controller, with start id
        // 3.
        controller.withIntent(Intent(MonitorService.ACTION_RECHECK_BLOCK_LOCATION)).startCommand(0, 3)
        await("the block dismissed") {
            // Each nextStartedService call takes one recorded start off the shadow's queue, so the
            // sequence reads until null and consumes every start it passes.
            generateSequence { shadowOf(app).nextStartedService }.any { it.action == OverlayService.ACTION_DISMISS }
        }
    }
}
