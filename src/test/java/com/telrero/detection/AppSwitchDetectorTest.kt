package com.telrero.detection

import com.telrero.data.UsageEvent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSwitchDetectorTest {

    // The detector measures its window against the wall clock, so events are placed relative to it.
    private fun eventsSecondsAgo(vararg visits: Pair<String, Int>): List<UsageEvent> {
        val now = System.currentTimeMillis()
        return visits.map { (pkg, secondsAgo) -> UsageEvent(pkg, now - secondsAgo * 1000L, 1) }
    }

    @Test
    fun switchesReachingThresholdTrigger_fewerDoNot() {
        val detector = AppSwitchDetector()
        detector.reconfigure(5, 10)
        // 11 alternating visits in the last 4 minutes: 10 switches.
        detector.update(eventsSecondsAgo(*Array(11) { i -> (if (i % 2 == 0) "a.A" else "b.B") to 240 - i * 20 }))
        assertEquals(10, detector.switchesInWindow())
        assertTrue(detector.isThresholdExceeded())
        assertEquals(1f, detector.normalizedScore(), 0f)
        // One visit fewer: 9 switches, under the threshold.
        detector.update(eventsSecondsAgo(*Array(10) { i -> (if (i % 2 == 0) "a.A" else "b.B") to 240 - i * 20 }))
        assertEquals(9, detector.switchesInWindow())
        assertFalse(detector.isThresholdExceeded())
        assertEquals(0.9f, detector.normalizedScore(), 1e-6f)
    }

    @Test
    fun eventsBeforeWindowAndRepeatsOfSameAppAreNotSwitches() {
        val detector = AppSwitchDetector()
        detector.reconfigure(5, 10)
        // A 6 min ago is outside the 5-min window; B, B is one stay; so B → A → C: 2 switches.
        detector.update(eventsSecondsAgo("a.A" to 360, "b.B" to 240, "b.B" to 180, "a.A" to 120, "c.C" to 60))
        assertEquals(2, detector.switchesInWindow())
        assertEquals(3, detector.distinctAppsInWindow())
        // Each update replaces the previous events instead of adding to them.
        detector.update(eventsSecondsAgo("a.A" to 60, "b.B" to 30))
        assertEquals(1, detector.switchesInWindow())
    }
}
