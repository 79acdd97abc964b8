package com.telrero.detection

import com.telrero.engine.TriggerReason
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnlockBehaviorTest {

    private val t0 = 10_000_000L
    private val self = "com.telrero"
    private val launchers = setOf("com.example.launcher")

    /** Unlock at [at], then the monitor cycle sees [app] in front [delayMs] later. */
    private fun UnlockBehavior.unlockThenOpen(at: Long, app: String?, delayMs: Long = 2_000L) {
        onUserPresent(at, blockActiveUntilMs = 0L)
        onForegroundApp(at + delayMs, app, self, launchers)
    }

    @Test
    fun unlocksReachingThresholdInWindowTrigger_olderOnesDropOut() {
        val unlock = UnlockBehavior()
        unlock.unlockThenOpen(t0, "a.A")
        unlock.unlockThenOpen(t0 + 20_000L, "b.B")
        assertFalse(unlock.evaluate(t0 + 30_000L, true, 3, 60).triggered)
        unlock.unlockThenOpen(t0 + 40_000L, "a.A")
        val r = unlock.evaluate(t0 + 45_000L, true, 3, 60)
        assertTrue(r.triggered)
        assertEquals(TriggerReason.RAPID_UNLOCKS, r.reason)
        assertEquals(3, r.unlockCount)
        // 61 s after the first unlock it has left the 60 s window.
        assertFalse(unlock.evaluate(t0 + 61_000L, true, 3, 60).triggered)
        assertEquals(2, unlock.currentCount())
    }

    @Test
    fun unlockCountsOnlyIfRealAppFollowsWithin8sAndNoBlockIsActive() {
        val unlock = UnlockBehavior()
        // Launcher, self and system UI do not confirm; the real app 7 s after unlock does.
        unlock.onUserPresent(t0, blockActiveUntilMs = 0L)
        unlock.onForegroundApp(t0 + 1_000L, "com.example.launcher", self, launchers)
        unlock.onForegroundApp(t0 + 2_000L, self, self, launchers)
        unlock.onForegroundApp(t0 + 3_000L, "com.android.systemui", self, launchers)
        assertEquals(0, unlock.currentCount())
        unlock.onForegroundApp(t0 + 7_000L, "a.A", self, launchers)
        assertEquals(1, unlock.currentCount())
        // A real app only 9 s after the unlock comes too late.
        unlock.unlockThenOpen(t0 + 20_000L, "a.A", delayMs = 9_000L)
        assertEquals(1, unlock.currentCount())
        // Unlocks while a block is active are ignored.
        unlock.onUserPresent(t0 + 40_000L, blockActiveUntilMs = t0 + 50_000L)
        unlock.onForegroundApp(t0 + 41_000L, "a.A", self, launchers)
        assertEquals(1, unlock.currentCount())
    }
}
