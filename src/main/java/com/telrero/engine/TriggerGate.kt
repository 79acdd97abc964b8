package com.telrero.engine

import com.telrero.data.AppPreferences
import com.telrero.data.DiagnosticsLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Gate for the overlay's triggers: holds the block's end and the cooldown between triggers,
 * and saves the block's end in the settings, so that it survives a restart.
 */
class TriggerGate(
    internal val prefs: AppPreferences,
    private val logger: DiagnosticsLogger,
    private val persistScope: CoroutineScope,
) {
    @Volatile
    var blockUntilMs: Long = 0L
        private set

    @Volatile
    var lastTriggerAtMs: Long = 0L
        private set

    @Volatile
    var lastTriggerCooldownSeconds: Int = 0
        private set

    @Volatile
    var suppressedLoggedForCooldown: Boolean = false

    private val lock = Any()

    fun restoreFromPrefs() {
        val now = System.currentTimeMillis()
        val persisted = prefs.triggerIgnoreUntilMsSync
        if (persisted > now) {
            synchronized(lock) {
                // maxOf keeps any later boundary already set in memory from being shortened by
                // restore.
                blockUntilMs = maxOf(blockUntilMs, persisted)
            }
            logger.log("GATE restored remaining=${(persisted - now) / 1000}s")
        } else if (persisted > 0L) {
            // A boundary that has already passed is removed so it is not restored again; zero
            // means none stored.
            persistScope.launch { prefs.clearTriggerIgnoreUntilMs() }
        }
    }

    val eventFloorMs: Long get() = blockUntilMs

    /** While a block lasts, no; after it the last trigger's cooldown still holds
     *  (no less than the base one) + MIN_RETRIGGER_COOLDOWN_SECONDS.
     *  The reason for a refusal is logged once until the next pass. */
    fun canTrigger(nowMs: Long, baseCooldownSeconds: Int): Boolean {
        synchronized(lock) {
            if (nowMs < blockUntilMs) {
                if (!suppressedLoggedForCooldown) {
                    logger.log("GATE blocked remaining=${(blockUntilMs - nowMs) / 1000}s")
                    suppressedLoggedForCooldown = true
                }
                return false
            }
            if (lastTriggerAtMs > 0L) {
                val elapsedSec = (nowMs - lastTriggerAtMs) / 1000
                val effectiveCooldown = maxOf(lastTriggerCooldownSeconds, baseCooldownSeconds) + MIN_RETRIGGER_COOLDOWN_SECONDS
                // Integer seconds with an inclusive check: last cooldown 30, base 20 gives 35 s,
                // so a trigger at 35.9 s (truncated to 35) is still refused.
                if (elapsedSec <= effectiveCooldown) {
                    if (!suppressedLoggedForCooldown) {
                        logger.log("GATE cooldown remaining=${effectiveCooldown - elapsedSec}s")
                        suppressedLoggedForCooldown = true
                    }
                    return false
                }
                // Cleared only after the cooldown has passed, so the next refusal is logged again.
                suppressedLoggedForCooldown = false
            }
            return true
        }
    }

    /** Takes the gate when no block lasts: the block runs to now + cooldown + the rearm period. */
    fun reserve(nowMs: Long, cooldownSeconds: Int): Boolean {
        synchronized(lock) {
            if (nowMs < blockUntilMs) return false
            lastTriggerAtMs = nowMs
            lastTriggerCooldownSeconds = cooldownSeconds
            // A negative cooldown counts as zero here but is stored raw above. Example: 30 s gives
            // now + 42_000 ms.
            val until = nowMs + cooldownSeconds.coerceAtLeast(0) * 1_000L + POST_OVERLAY_REARM_SECONDS * 1_000L
            blockUntilMs = until
            suppressedLoggedForCooldown = false
            // Only queues the write on persistScope, so memory changes before storage does.
            persist(until)
            return true
        }
    }

    fun release() {
        synchronized(lock) {
            lastTriggerAtMs = 0L
            lastTriggerCooldownSeconds = 0
            blockUntilMs = 0L
            suppressedLoggedForCooldown = false
        }
        persist(0L)
    }

    /** The block ended: the end is shortened to no earlier than now + the rearm period,
     *  and the last trigger's cooldown is cleared. */
    fun endBlock(nowMs: Long) {
        synchronized(lock) {
            val rearmDeadline = nowMs + POST_OVERLAY_REARM_SECONDS * 1_000L
            // Only shortens the boundary; one that already ends sooner is kept.
            if (blockUntilMs > rearmDeadline) {
                blockUntilMs = rearmDeadline
            }
            lastTriggerAtMs = 0L
            lastTriggerCooldownSeconds = 0
            suppressedLoggedForCooldown = false
            persist(blockUntilMs)
        }
    }

    /** Moves the block's end to newEndMs + the rearm period. */
    fun moveBlockEnd(newEndMs: Long) {
        synchronized(lock) {
            // Can lengthen or shorten the block and leaves the last-trigger cooldown in place.
            blockUntilMs = newEndMs + POST_OVERLAY_REARM_SECONDS * 1_000L
            persist(blockUntilMs)
        }
    }

    fun predictedBlockEnd(): Long = blockUntilMs

    fun isBlocking(nowMs: Long = System.currentTimeMillis()): Boolean = nowMs < blockUntilMs

    private fun persist(untilMs: Long) {
        persistScope.launch {
            try {
                // Write errors are swallowed, so the in-memory boundary still applies until the
                // next restart.
                if (untilMs > 0L) prefs.setTriggerIgnoreUntilMs(untilMs)
                else prefs.clearTriggerIgnoreUntilMs()
            } catch (_: Exception) {
            }
        }
    }

    companion object {
        const val MIN_RETRIGGER_COOLDOWN_SECONDS = 5
        /** for ~12 s after a block, a new trigger does not pass. */
        private const val POST_OVERLAY_REARM_SECONDS = 12
    }
}
