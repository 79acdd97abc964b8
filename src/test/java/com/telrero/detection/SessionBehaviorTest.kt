/*
 * Runs SessionBehavior through monitor cycles. It is initialized with a start time and the app in
 * front; on each cycle, onCycle credits time and applies decay, and evaluate compares the app's
 * accumulated time, or an event-based session length, with a 10-minute threshold. onUnlock and
 * resetAfterPopup change what later cycles count.
 */
package com.telrero.detection

import com.telrero.engine.TriggerReason
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionBehaviorTest {

    private val t0 = 10_000_000L
    private val min = 60_000L

    /** One monitor cycle as MonitorService runs it: onCycle, then evaluate. */
    private fun SessionBehavior.cycle(app: String, now: Long, eventStart: Long = 0L, decay: Float = 1f) =
        onCycle(app, now, decay).let { evaluate(app, now, eventStart, 10) }

    @Test
    fun timeAccumulatedAcrossVisitsTriggersAtThreshold() {
        val s = SessionBehavior()
        s.initialize(t0, "a.A")
        s.cycle("b.B", t0 + 6 * min)  // A 6 min
        s.cycle("a.A", t0 + 8 * min)  // B 2 min
        val under = s.cycle("a.A", t0 + 11 * min)  // A 6 + 3 = 9 min
        assertEquals(9f, under.sessionMinutes, 1e-4f)
        assertFalse(under.triggered)
        // Reaching exactly 10 minutes triggers, so the threshold is inclusive.
        val over = s.cycle("a.A", t0 + 12 * min)   // A 6 + 4 = 10 min
        assertTrue(over.triggered)
        assertEquals(TriggerReason.LONG_SESSION, over.reason)
    }

    @Test
    fun eventSessionCountsUnlessAppInFrontAtUnlockStaysThere() {
        val s = SessionBehavior()
        s.initialize(t0, "a.A")
        val fromEvents = s.cycle("a.A", t0 + min, eventStart = t0 - 10 * min)
        // The event session began 10 min before t0, so at t0 + 1 min it is 11 min long and
        // triggers, although A has only 1 min accumulated.
        assertEquals(11 * min, fromEvents.eventBasedMs)
        assertTrue(fromEvents.triggered)
        val unlocked = SessionBehavior()
        unlocked.initialize(t0, "a.A")
        unlocked.onUnlock(t0, "a.A")
        val afterUnlock = unlocked.cycle("a.A", t0 + min, eventStart = t0 - 10 * min)
        // After onUnlock with A already in front, the event-based length stays 0 and nothing
        // triggers.
        assertEquals(0L, afterUnlock.eventBasedMs)
        assertFalse(afterUnlock.triggered)
    }

    @Test
    fun popupResetHoldsOffTriggerAndFloorsEventSession() {
        val s = SessionBehavior()
        s.initialize(t0, "a.A")
        assertTrue(s.cycle("a.A", t0 + 10 * min).triggered)
        val end = t0 + 11 * min
        // Counters are cleared here, and the hold-off runs for the 10-minute threshold plus 30 s
        // past the popup end.
        s.resetAfterPopup(end, keepCounters = false, triggeredApp = "a.A", sessionThresholdMinutes = 10)
        // Held off until end + 10 min + 30 s even though A is past the threshold again.
        val held = s.cycle("a.A", end + 10 * min + 29_000L, eventStart = t0)
        assertTrue(held.sessionMinutes >= 10f)
        assertFalse(held.triggered)
        // The event session start is clamped to the popup end.
        val after = s.cycle("a.A", end + 10 * min + 30_000L, eventStart = t0)
        // Measured from the clamped start, now − end gives 10 min 30 s, which is past the
        // threshold, and the hold-off has just ended.
        assertEquals(10 * min + 30_000L, after.eventBasedMs)
        assertTrue(after.triggered)
    }

    @Test
    fun popupResetKeepingCountersClearsOnlyTheTriggeredApp() {
        val s = SessionBehavior()
        s.initialize(t0, "a.A")
        s.cycle("b.B", t0 + 6 * min)               // A 6 min
        s.cycle("a.A", t0 + 9 * min)               // B 3 min
        assertTrue(s.cycle("a.A", t0 + 13 * min).triggered)
        // With keepCounters true, A's time is cleared but B's 3 minutes are kept.
        s.resetAfterPopup(t0 + 13 * min, keepCounters = true, triggeredApp = "a.A", sessionThresholdMinutes = 10)
        assertEquals(0L, s.cycle("a.A", t0 + 13 * min).accumulatedMs)
        assertEquals(3 * min, s.cycle("b.B", t0 + 13 * min).accumulatedMs)
    }

    @Test
    fun timeOfAppsNotInFrontDecays() {
        val s = SessionBehavior()
        s.initialize(t0, "a.A")
        s.cycle("b.B", t0 + 10 * min, decay = 0.95f)   // A 10 min
        s.cycle("b.B", t0 + 12 * min, decay = 0.95f)   // 2 min away: A keeps 0.95^2
        val back = s.cycle("a.A", t0 + 12 * min, decay = 0.95f)
        // A's 600 000 ms times 0.95² is 541 500 ms, about 9 min, which is under the 10-minute
        // threshold.
        assertEquals(541_500.0, back.accumulatedMs.toDouble(), 5.0)
        assertFalse(back.triggered)
    }
}
