/*
 * Drives a stateful ReopenDetector: reconfigure sets the loop threshold and a window in seconds,
 * each update works from the given events against the given now, and per-package queries report
 * opens, reopens, the loop flag and a score.
 */
package com.telrero.detection

import com.telrero.data.UsageEvent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReopenDetectorTest {

    private val now = 10_000_000L

    private fun events(vararg visits: Pair<String, Long>) =
        visits.map { (pkg, msAgo) -> UsageEvent(pkg, now - msAgo, 1) }

    @Test
    fun reopensReachingThresholdFormALoop_fewerDoNot() {
        val detector = ReopenDetector()
        detector.reconfigure(2, 120)
        // A opens at 100, 60 and 30 s ago; the first open is not a reopen, so three opens give 2
        // reopens, reaching the threshold of 2.
        detector.update(events("a.A" to 100_000, "b.B" to 90_000, "a.A" to 60_000, "b.B" to 50_000, "a.A" to 30_000), now)
        assertEquals(2, detector.reopenCount("a.A"))
        assertTrue(detector.hasReopenLoop("a.A"))
        assertEquals(1f, detector.normalizedScoreForApp("a.A"), 0f)
        // The shorter list gives 1 reopen instead of adding to the earlier 2. The scores 1 and 0.5
        // match reopens divided by the threshold of 2.
        detector.update(events("a.A" to 100_000, "b.B" to 90_000, "a.A" to 60_000), now)
        assertEquals(1, detector.reopenCount("a.A"))
        assertFalse(detector.hasReopenLoop("a.A"))
        assertEquals(0.5f, detector.normalizedScoreForApp("a.A"), 0f)
    }

    @Test
    fun opensBeforeWindowAndWithin1500msOfLastOpenAreNotCounted() {
        val detector = ReopenDetector()
        detector.reconfigure(2, 120)
        detector.update(
            events(
                "a.A" to 200_000,  // before the 120 s window
                "b.B" to 100_000,
                "a.A" to 60_000,
                "b.B" to 59_500,
                "a.A" to 59_000,   // 1 s after the previous A open: same launch
                "b.B" to 40_000,
                "a.A" to 20_000,
            ),
            now
        )
        // The open 200 s ago is outside the window and the one 59 s ago merges with the one 60 s
        // ago, leaving opens at 60 and 20 s.
        assertEquals(2, detector.recentOpenCount("a.A"))
        assertEquals(1, detector.reopenCount("a.A"))
        assertFalse(detector.hasReopenLoop("a.A"))
    }
}
