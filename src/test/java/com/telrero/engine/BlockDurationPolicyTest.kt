package com.telrero.engine

import com.telrero.data.AppMode
import com.telrero.data.ConfigDefaults
import com.telrero.engine.BlockDurationPolicy.EscalationState
import com.telrero.engine.BlockDurationPolicy.Params
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlockDurationPolicyTest {

    private val now = 1_700_000_000_000L
    private val min = 60_000L

    /** NORMAL preset, relapse window 10 min, calm reset 30 min. */
    private fun params(mode: String, cooldown: Int = 60, mult: Float = 2f, max: Int = 0, daily: Int = 0,
                       appMode: AppMode = AppMode.NORMAL) =
        Params.from(ConfigDefaults.QUICK_BALANCED.copy(durationMode = mode, cooldownSeconds = cooldown,
            escalationMultiplier = mult, escalationMaxSeconds = max, mode = appMode), daily)

    @Test
    fun fixedModeGivesTheFlooredBaseWhateverTheState() {
        val escalated = EscalationState(level = 4, lastBlockStartMs = now - 2 * min, lastBlockEndMs = now - min)
        val d = BlockDurationPolicy.decide(params("FIXED", cooldown = 90, daily = 5), escalated, now)
        assertEquals(90, d.seconds)
        assertEquals(EscalationState(0, now, now - min), d.newState)
        // Unknown modes fall back to FIXED; the app mode's floor raises a short base.
        assertEquals("FIXED", BlockDurationPolicy.decide(params("BOGUS"), escalated, now).mode)
        assertEquals(120, BlockDurationPolicy.decide(params("FIXED", cooldown = 30, appMode = AppMode.FOCUS), escalated, now).seconds)
        assertEquals(listOf(60), BlockDurationPolicy.ladder(params("FIXED")))
    }

    @Test
    fun adaptiveRelapsesClimbTheLadderUpToTheCap() {
        val p = params("ADAPTIVE")
        var state = EscalationState()
        var t = now
        val seconds = mutableListOf<Int>()
        var last: BlockDurationPolicy.Decision? = null
        repeat(6) {
            val d = BlockDurationPolicy.decide(p, state, t)
            assertEquals(it > 0, d.relapse)
            seconds += d.seconds
            // The block runs its course, and the next trigger comes within the 10-minute window.
            val end = t + d.seconds * 1000L
            state = d.newState.copy(lastBlockEndMs = end)
            t = end + 10 * min
            last = d
        }
        // 60 * 2^5 = 1920 is capped at the ADAPTIVE default of 1200.
        assertEquals(listOf(60, 120, 240, 480, 960, 1200), seconds)
        assertEquals(BlockDurationPolicy.ladder(p), seconds)
        assertTrue(last!!.capped)
        assertEquals(5, last!!.levelAfter)
    }

    @Test
    fun adaptiveCalmPeriodForgivesOneLevelPerCalmReset() {
        val p = params("ADAPTIVE")
        fun after(level: Int, gapMin: Long) = BlockDurationPolicy.decide(
            p, EscalationState(level, now - gapMin * min - 60_000L, now - gapMin * min), now)

        // Past the relapse window but under one calm period: the level stays.
        val kept = after(level = 3, gapMin = 20)
        assertFalse(kept.relapse)
        assertEquals(3, kept.levelAfter)
        assertEquals(480, kept.seconds)
        // 65 minutes = two calm periods.
        val dropped = after(level = 3, gapMin = 65)
        assertEquals(2, dropped.calmLevelsDropped)
        assertEquals(120, dropped.seconds)
        // Never below level 0.
        assertEquals(0, after(level = 1, gapMin = 600).levelAfter)
    }

    @Test
    fun dailyEscalationGrowsWithTodaysCountAndMultiplierIsClamped() {
        fun seconds(daily: Int, mult: Float = 2f) = BlockDurationPolicy.decide(
            params("DAILY_ESCALATION", mult = mult, max = 600, daily = daily), EscalationState(), now).seconds
        assertEquals(60, seconds(0))
        assertEquals(480, seconds(3))
        assertEquals(600, seconds(4))
        // A multiplier above 4 is treated as 4: 60 * 4 = 240.
        assertEquals(240, seconds(1, mult = 10f))
        // Below 1 is treated as 1, so a block never gets shorter than base.
        assertEquals(60, seconds(3, mult = 0.5f))
    }
}
