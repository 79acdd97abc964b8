/*
 * Feeds AppHoppingDetector.evaluate lists of usage events placed at exact offsets before one fixed
 * clock. It then checks the visit chain the detector builds, the chain's visit and distinct-app
 * counts, and whether the distinct count triggers.
 */
package com.telrero.detection

import com.telrero.data.UsageEvent
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppHoppingDetectorTest {

    private val now = 10_000_000L

    private fun events(vararg visits: Pair<String, Long>) =
        visits.map { (pkg, msAgo) -> UsageEvent(pkg, now - msAgo, 1) }

    @Test
    fun enoughDistinctAppsInChainTrigger_fewerDoNot() {
        val hop = AppHoppingDetector.evaluate(
            events("a.A" to 40_000, "b.B" to 30_000, "c.C" to 20_000, "d.D" to 10_000),
            now, windowSeconds = 90, distinctThreshold = 4
        )
        // Four apps 10 s apart, all inside 90 s, give 4 distinct apps, and 4 against a threshold
        // of 4 triggers.
        assertEquals(4, hop.distinctApps)
        assertTrue(hop.triggered)
        val back = AppHoppingDetector.evaluate(
            events("a.A" to 40_000, "b.B" to 30_000, "c.C" to 20_000, "a.A" to 10_000),
            now, windowSeconds = 90, distinctThreshold = 4
        )
        // Returning to A makes four visits but only three distinct apps, and no trigger follows,
        // so the visit count alone does not trigger.
        assertEquals(3, back.distinctApps)
        assertEquals(4, back.visits)
        assertFalse(back.triggered)
    }

    @Test
    fun chainDropsFlashesAndStopsAtLongGapOrWindowStart() {
        val evs = events(
            "p.P" to 400_000, "q.Q" to 390_000, "r.R" to 380_000,  // 230 s before A: separate session
            "a.A" to 150_000,
            "b.B" to 120_000,
            "c.C" to 100_000,
            "x.X" to 90_000,   // flash: 500 ms before the next event
            "c.C" to 89_500,   // back to C right after the flash: same visit
            "d.D" to 80_000,
        )
        val whole = AppHoppingDetector.evaluate(evs, now, windowSeconds = 600, distinctThreshold = 5)
        // P, Q and R end 230 s before A, so the chain starts at A. X's 500 ms visit is dropped and
        // the C on each side of it becomes one visit, leaving 4 apps, under 5.
        assertEquals(listOf("a.A", "b.B", "c.C", "d.D"), whole.chain)
        assertFalse(whole.triggered)
        // A 130 s window starts after A's visit.
        val recent = AppHoppingDetector.evaluate(evs, now, windowSeconds = 130, distinctThreshold = 5)
        assertEquals(listOf("b.B", "c.C", "d.D"), recent.chain)
    }
}
