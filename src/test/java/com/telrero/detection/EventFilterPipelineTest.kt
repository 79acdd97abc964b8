package com.telrero.detection

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import com.telrero.data.UsageEvent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EventFilterPipelineTest {

    private val self = "com.telrero"
    private val launcher = "com.example.launcher"
    private val context = RuntimeEnvironment.getApplication()
    // UsageTracker queries up to the wall clock, so the events are placed relative to it.
    private val now = System.currentTimeMillis()

    /** Records one foreground event per (package, seconds ago) in the system usage stats. */
    private fun trackerWith(vararg visits: Pair<String, Int>): UsageTracker {
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        visits.forEach { (pkg, secondsAgo) ->
            shadowOf(usm).addEvent(pkg, now - secondsAgo * 1000L, UsageEvents.Event.ACTIVITY_RESUMED)
        }
        return UsageTracker(context)
    }

    private fun filter(
        tracker: UsageTracker,
        minDwellMs: Long = 0L,
        bounce: Boolean = false,
        floorMs: Long = 0L,
    ) = EventFilterPipeline.filter(
        usageTracker = tracker,
        selfPackage = self,
        launcherPackages = setOf(launcher),
        whitelistPackages = setOf("w.Whitelisted"),
        switchWindowMs = 300_000L,
        reopenWindowMs = 30_000L,  // shorter than the switch window, so the switch window is used
        minAppDwellMs = minDwellMs,
        bounceFilterEnabled = bounce,
        bounceMaxMs = 90_000L,
        eventFloorMs = floorMs,
        now = now,
        hopWindowMs = 60_000L,
    )

    private fun List<UsageEvent>.pkgs() = map { it.packageName }

    @Test
    fun excludedPackagesAreDropped_launcherStaysForReopens() {
        val tracker = trackerWith(
            "a.A" to 100, launcher to 90, self to 80, "com.android.systemui" to 70,
            "com.android.camera" to 60, "w.Whitelisted" to 50, "a.A" to 40, "b.B" to 30,
        )
        val all = filter(tracker)
        assertEquals(listOf("a.A", "b.B"), all.switchEvents.pkgs())
        assertEquals(listOf("a.A", launcher, "a.A", "b.B"), all.reopenEvents.pkgs())
        assertEquals(listOf("a.A", "a.A", "b.B"), all.hopEvents.pkgs())
        // A floor 95 s ago drops the A at 100 s from every list (the switch list had merged the
        // A at 40 s into it).
        val floored = filter(tracker, floorMs = now - 95_000L)
        assertEquals(listOf("b.B"), floored.switchEvents.pkgs())
        assertEquals(listOf(launcher, "a.A", "b.B"), floored.reopenEvents.pkgs())
        assertEquals(listOf("a.A", "b.B"), floored.hopEvents.pkgs())
    }

    @Test
    fun shortDwellsAndBriefBouncesAreDropped() {
        val tracker = trackerWith(
            "a.A" to 200,
            "b.B" to 190,  // 2 s: under the 5 s minimum dwell
            "a.A" to 188,
            "c.C" to 150,  // 30 s inside A → C → A: a bounce
            "a.A" to 120,
            "d.D" to 20,
        )
        assertEquals(listOf("a.A", "c.C", "a.A", "d.D"), filter(tracker, minDwellMs = 5_000L).switchEvents.pkgs())
        val filtered = filter(tracker, minDwellMs = 5_000L, bounce = true)
        assertEquals(listOf("a.A", "d.D"), filtered.switchEvents.pkgs())
        assertEquals(listOf("a.A", "a.A", "a.A", "d.D"), filtered.reopenEvents.pkgs())
    }
}
