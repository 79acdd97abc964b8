package com.telrero.engine

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.telrero.data.AppPreferences
import com.telrero.data.DiagnosticsLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TriggerGateTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = AppPreferences(context)
    private val logger = DiagnosticsLogger(context).apply { clear() }
    private val t0 = 1_700_000_000_000L

    /** Waits for the boundary writes the gate queued on this scope, then reads the stored one. */
    private suspend fun CoroutineScope.stored(): Long {
        coroutineContext[Job]!!.children.toList().joinAll()
        return prefs.triggerIgnoreUntilMsSync
    }

    @Test
    fun reserveBlocksForCooldownPlusRearmAndPersistsTheBoundary() = runBlocking {
        val gate = TriggerGate(prefs, logger, this)
        assertTrue(gate.reserve(t0, 30))
        // No second reservation while the block runs.
        assertFalse(gate.reserve(t0 + 1_000, 30))
        // 30 s cooldown + 12 s rearm.
        assertFalse(gate.canTrigger(t0 + 41_999, 0))
        assertTrue(gate.canTrigger(t0 + 42_000, 0))
        assertEquals(t0 + 42_000, stored())
        // A negative cooldown counts as zero.
        assertTrue(gate.reserve(t0 + 50_000, -10))
        assertEquals(t0 + 62_000, gate.predictedBlockEnd())
    }

    @Test
    fun afterTheBlockTheLongerCooldownPlusFiveSecondsRefuses_loggedOncePerRun() = runBlocking {
        val gate = TriggerGate(prefs, logger, this)
        gate.reserve(t0, 30)
        // Moving the block end keeps the last trigger's cooldown.
        gate.moveBlockEnd(t0)
        assertFalse(gate.isBlocking(t0 + 12_000))
        // max(30, 20) + 5 = 35 s, on whole seconds, inclusive.
        assertFalse(gate.canTrigger(t0 + 20_000, 20))
        assertFalse(gate.canTrigger(t0 + 35_999, 20))
        assertTrue(gate.canTrigger(t0 + 36_000, 20))
        // A larger base cooldown wins: 40 + 5 = 45 s.
        assertFalse(gate.canTrigger(t0 + 45_999, 40))
        assertTrue(gate.canTrigger(t0 + 46_000, 40))
        // One log line per run of refusals.
        assertEquals(2, logger.currentLogFile.readLines().count { "GATE cooldown" in it })
        // moveBlockEnd may also lengthen the block.
        gate.moveBlockEnd(t0 + 100_000)
        assertEquals(t0 + 112_000, stored())
    }

    @Test
    fun endBlockOnlyShortensToRearmAndDropsTheCooldown_releaseClearsAll() = runBlocking {
        val gate = TriggerGate(prefs, logger, this)
        gate.reserve(t0, 300)
        gate.endBlock(t0 + 10_000)
        assertEquals(t0 + 22_000, gate.predictedBlockEnd())
        // No cooldown is left after the rearm period, whatever the base cooldown.
        assertTrue(gate.canTrigger(t0 + 22_000, 600))
        // A boundary that already ends before now + 12 s is kept.
        gate.reserve(t0 + 30_000, 0)
        gate.endBlock(t0 + 35_000)
        assertEquals(t0 + 42_000, stored())
        gate.release()
        assertFalse(gate.isBlocking(t0 + 30_000))
        assertEquals(0L, stored())
    }

    @Test
    fun restoreKeepsOnlyAFutureBoundaryAndNeverShortensMemory() = runBlocking {
        val future = System.currentTimeMillis() + 3_600_000L
        prefs.setTriggerIgnoreUntilMs(future)
        val gate = TriggerGate(prefs, logger, this)
        gate.restoreFromPrefs()
        assertEquals(future, gate.predictedBlockEnd())
        // A later boundary already in memory wins over the stored one.
        gate.moveBlockEnd(future + 60_000)
        stored()
        prefs.setTriggerIgnoreUntilMs(future)
        gate.restoreFromPrefs()
        assertEquals(future + 72_000, gate.predictedBlockEnd())
        // A past boundary is not restored and is cleared from storage.
        prefs.setTriggerIgnoreUntilMs(1_000L)
        val fresh = TriggerGate(prefs, logger, this)
        fresh.restoreFromPrefs()
        assertFalse(fresh.isBlocking(1L))
        assertEquals(0L, stored())
    }
}
