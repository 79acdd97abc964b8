/*
 * Checks how RiskEngine.evaluate weighs switching, reopen, session and scroll scores into one
 * combined score, when that score triggers, and which TriggerReason is reported. updateConfig sets
 * the mode, threshold and scroll settings that later evaluate calls use, and the app mode can
 * lower the effective threshold. Hard triggers fire without any score and are ranked by a fixed
 * priority.
 */
package com.telrero.engine

import com.telrero.data.AppMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RiskEngineTest {

    @Test
    fun combinedScoreTriggersOnlyAboveThreshold() {
        // The weights seen in these tests are 0.35 for switching, 0.35 for reopening and 0.2 for
        // the session.
        val engine = RiskEngine(AppMode.NORMAL, riskThreshold = 0.7f)
        // 0.35 * 1 + 0.35 * 1 = 0.70: reaching the threshold is not enough.
        val at = engine.evaluate(switchScore = 1f, reopenScore = 1f, hardReopenTriggered = false,
            sessionMinutes = 0f, sessionThresholdMinutes = 0)
        assertFalse(at.triggered)
        assertNull(at.reason)
        // Six minutes of session add 0.2 * 0.1 = 0.02.
        val over = engine.evaluate(switchScore = 1f, reopenScore = 1f, hardReopenTriggered = false,
            sessionMinutes = 6f, sessionThresholdMinutes = 0)
        assertTrue(over.triggered)
        assertEquals(TriggerReason.COMBINED, over.reason)
        // Six minutes give a session score of 0.1, matching 30 minutes giving 0.5 and 36 giving
        // 0.6 in the next test.
        assertEquals(0.72f, over.score, 1e-4f)
    }

    @Test
    fun modeCapOnlyLowersThresholdAndCombinedCanBeDisabled() {
        val engine = RiskEngine()
        engine.updateConfig(AppMode.FOCUS, threshold = 0.9f, scrollScoreWeight = 0.1f, scrollHardTriggerEventsPerMin = 120)
        // FOCUS caps the threshold, so 0.9 becomes 0.58, while 0.3 is already lower and stays.
        assertEquals(0.58f, engine.effectiveThreshold(), 0f)
        engine.updateConfig(AppMode.FOCUS, threshold = 0.3f, scrollScoreWeight = 0.1f, scrollHardTriggerEventsPerMin = 120)
        assertEquals(0.3f, engine.effectiveThreshold(), 0f)

        // The OUTDOOR cap lies between 0.45 and 0.47, and the score must be strictly above it.
        engine.updateConfig(AppMode.OUTDOOR, threshold = 0.9f, scrollScoreWeight = 0.1f, scrollHardTriggerEventsPerMin = 120)
        // 0.35 + 0.2 * 0.5 = 0.45 is not above the OUTDOOR cap; 0.35 + 0.2 * 0.6 = 0.47 is.
        fun eval(minutes: Float, combined: Boolean) = engine.evaluate(switchScore = 1f, reopenScore = 0f,
            hardReopenTriggered = false, sessionMinutes = minutes, sessionThresholdMinutes = 0, combinedEnabled = combined)
        assertFalse(eval(30f, combined = true).triggered)
        assertEquals(TriggerReason.COMBINED, eval(36f, combined = true).reason)
        // With combinedEnabled false, the 0.47 score alone never triggers.
        assertFalse(eval(36f, combined = false).triggered)
    }

    @Test
    fun hardTriggersFireWithoutScoreAndReasonFollowsPriority() {
        val engine = RiskEngine()
        fun hard(reopen: Boolean = false, hop: Boolean = false, switch: Boolean = false, scroll: Boolean = false,
                 minutes: Float = 0f, limit: Int = 0) =
            engine.evaluate(switchScore = 0f, reopenScore = 0f, hardSwitchTriggered = switch,
                hardReopenTriggered = reopen, sessionMinutes = minutes, sessionThresholdMinutes = limit,
                hardScrollOverride = scroll, hardHopTriggered = hop, combinedEnabled = false)

        // The priority is reopen loop, then cross-app hop, then switching, then scroll, then long
        // session. Each following line drops the winner of the line before it.
        assertEquals(TriggerReason.REOPEN_LOOP, hard(true, true, true, true, 20f, 10).reason)
        assertEquals(TriggerReason.CROSS_APP_HOP, hard(hop = true, switch = true, scroll = true, minutes = 20f, limit = 10).reason)
        assertEquals(TriggerReason.RAPID_APP_SWITCHING, hard(switch = true, scroll = true, minutes = 20f, limit = 10).reason)
        assertEquals(TriggerReason.SCROLL_RATE, hard(scroll = true, minutes = 20f, limit = 10).reason)
        // The session trigger fires once the minutes reach the limit: 10 of 10 triggers.
        assertEquals(TriggerReason.LONG_SESSION, hard(minutes = 10f, limit = 10).reason)
        assertFalse(hard(minutes = 9.9f, limit = 10).triggered)
        // A session limit of 0 disables the long-session trigger.
        assertFalse(hard(minutes = 500f, limit = 0).triggered)
    }

    @Test
    fun scoreCompositionSharedHopSlotAndScrollWeight() {
        val engine = RiskEngine()
        // Switching and hopping share one slot: max(0.5, 1) counts, not both.
        val hop = engine.evaluate(switchScore = 0.5f, reopenScore = 0f, hardReopenTriggered = false,
            sessionMinutes = 0f, sessionThresholdMinutes = 0, hopScore = 1f)
        // Adding both would give 0.525, so 0.35 shows that only the larger score counted.
        assertEquals(0.35f, hop.score, 1e-4f)

        // The scroll weight is clamped to 0.6; the rate is measured against the hard-trigger rate.
        engine.updateConfig(AppMode.NORMAL, threshold = 0.7f, scrollScoreWeight = 5f, scrollHardTriggerEventsPerMin = 1000)
        // Weight 5 is clamped to 0.6. With these settings the compulsion threshold reads 0.8.
        assertEquals(0.8f, engine.scrollCompulsionThreshold, 0f)
        fun scroll(prob: Float, perMin: Int) = engine.evaluate(switchScore = 0f, reopenScore = 0f,
            hardReopenTriggered = false, sessionMinutes = 0f, sessionThresholdMinutes = 0,
            compulsionProbability = prob, scrollEventsPerMin = perMin, scrollHardTriggerEventsPerMin = 120)
        // The per-call rate of 120 is used rather than the configured 1000: 60 / 120 = 0.5, times
        // weight 0.6, gives 0.3.
        assertEquals(0.3f, scroll(0f, 60).score, 1e-4f)
        // A positive compulsion probability takes precedence over the rate.
        assertEquals(0.9f, scroll(0.9f, 60).scrollScore, 0f)
        // 0.9 * 0.6 = 0.54.
        assertEquals(0.54f, scroll(0.9f, 60).score, 1e-4f)
        // A weight of 0 falls back to 0.10.
        engine.updateConfig(AppMode.NORMAL, threshold = 0.7f, scrollScoreWeight = 0f, scrollHardTriggerEventsPerMin = 120)
        // 240 against 120 is a rate of 2, capped at 1, times the fallback weight of 0.10.
        assertEquals(0.1f, scroll(0f, 240).score, 1e-4f)

        // Everything maxed gives 0.9 + 0.6; the reported score never exceeds 1.
        engine.updateConfig(AppMode.NORMAL, threshold = 0.7f, scrollScoreWeight = 0.6f, scrollHardTriggerEventsPerMin = 120)
        val max = engine.evaluate(switchScore = 1f, reopenScore = 1f, hardReopenTriggered = false,
            sessionMinutes = 90f, sessionThresholdMinutes = 0, compulsionProbability = 1f)
        // 0.35 + 0.35 + 0.2 + 0.6 = 1.5 is clamped to 1, and 90 minutes also cap the session score
        // at 1.
        assertEquals(1f, max.score, 0f)
        assertEquals(1f, max.sessionScore, 0f)
    }
}
