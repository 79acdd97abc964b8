/*
 * Exercises ScrollBehavior, which is initialized at a start time and then evaluated once per cycle
 * with the service's cumulative raw scroll count per app. From those counts it derives the current
 * app's scroll count in the window, a hard trigger at a high per-minute rate, and minutes of
 * compulsive scrolling. resetAfterPopup pauses counting until the end time it is given.
 */
package com.telrero.detection

import com.telrero.engine.TriggerReason
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScrollBehaviorTest {

    private val t0 = 1_800_000_000_000L  // on a 15 s bucket boundary
    private val sec = 1_000L

    /** One cycle for app A with a 1-minute window, the service's raw per-app count and scroll stats given. */
    private fun ScrollBehavior.check(
        now: Long,
        rawA: Int,
        hardPerMin: Int = 30,
        compulsionThreshold: Float = 0.99f,
        velocity: Float = 0f,
    ) = evaluate(
        enabled = true, currentApp = "a.A", scrollWindowMinutes = 1, compulsionThreshold = compulsionThreshold,
        now = now, scrollHardTriggerEventsPerMin = hardPerMin, rawCounts = mapOf("a.A" to rawA),
        velocity = velocity, dwellSeconds = 1f, globalRaw = rawA
    )

    @Test
    fun scrollsReachingHardRateTrigger_thenPopupResetIgnoresScrollsUntilItEnds() {
        val scroll = ScrollBehavior()
        scroll.initialize(t0)
        val under = scroll.check(t0 + 5 * sec, rawA = 20)
        // Raw counts are cumulative: 20 after initialize counts as 20, and a later raw 35 counts
        // as 35 in all, not 15.
        assertEquals(20, under.scrollWindowCountCurrentApp)
        assertFalse(under.hardScrollTriggered)
        val over = scroll.check(t0 + 10 * sec, rawA = 35)
        assertEquals(35, over.scrollWindowCountCurrentApp)
        assertTrue(over.hardScrollTriggered)
        assertEquals(TriggerReason.SCROLL_RATE, over.reason)
        scroll.resetAfterPopup(t0 + 40 * sec)
        // During the pause a raw 50 reports 0. At 45 s a raw 55 reports 5, so only the rise past
        // the 50 seen during the pause counts.
        assertEquals(0, scroll.check(t0 + 20 * sec, rawA = 50).scrollWindowCountCurrentApp)
        assertEquals(5, scroll.check(t0 + 45 * sec, rawA = 55).scrollWindowCountCurrentApp)
    }

    @Test
    fun scrollsOlderThanWindowDropOut_andCounterResetCountsFromZero() {
        val scroll = ScrollBehavior()
        scroll.initialize(t0)
        assertEquals(40, scroll.check(t0, rawA = 40).scrollWindowCountCurrentApp)
        // 90 s later the service's counter restarted and shows 10; the bucket at t0 is past the window.
        assertEquals(10, scroll.check(t0 + 90 * sec, rawA = 10).scrollWindowCountCurrentApp)
    }

    @Test
    fun compulsiveScrollingCountsOnlyShortGapsAndTriggersAfterWindowLength() {
        val scroll = ScrollBehavior()
        scroll.initialize(t0)
        var now = t0
        var raw = 0
        // Each call adds one scroll to the raw count and then advances now by the gap, so the
        // calls model scrolls spaced by the given gaps.
        fun next(gapMs: Long) = scroll.check(now + gapMs, rawA = ++raw, hardPerMin = 0, compulsionThreshold = 0.5f, velocity = 5f)
            .also { now += gapMs }
        next(0)
        assertEquals(0f, next(20 * sec).compulsionActiveMinutes, 0f)   // gap over 10 s: not counted
        repeat(11) { next(5 * sec) }                                   // 55 s
        // At 55 s of short-gap scrolling, still under the one-minute window, nothing triggers yet.
        assertFalse(next(0).compulsionTriggered)
        val r = next(5 * sec)                                          // 60 s = window length
        // 60 s of counted gaps make 1 active minute, equal to the window, so it triggers.
        assertEquals(1f, r.compulsionActiveMinutes, 1e-6f)
        assertTrue(r.compulsionTriggered)
        assertEquals(TriggerReason.COMPULSION, r.reason)
    }
}
