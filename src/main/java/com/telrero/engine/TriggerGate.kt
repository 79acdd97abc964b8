package com.telrero.engine

import com.telrero.data.AppPreferences
import com.telrero.data.DiagnosticsLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Шлюз срабатывания оверлея: держит границу блока и cooldown между триггерами,
 * а границу блока сохраняет в настройки, чтобы пережить перезапуск.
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

    /** Пока идёт блок — запрет; после него ещё действует cooldown последнего
     *  триггера (не меньше базового) + MIN_RETRIGGER_COOLDOWN_SECONDS.
     *  Причина отказа пишется в лог один раз до следующего успешного прохода. */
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

    /** Занимает шлюз, если блок не идёт: блок до now + cooldown + период повторного взвода. */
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

    /** Блок завершился: граница укорачивается не дальше чем до now + период повторного взвода,
     *  cooldown последнего триггера сбрасывается. */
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

    /** Переносит конец блока на newEndMs + период повторного взвода. */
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
        /** после блока ещё ~12 с повторный триггер не проходит. */
        private const val POST_OVERLAY_REARM_SECONDS = 12
    }
}
