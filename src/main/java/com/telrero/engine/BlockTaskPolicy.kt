package com.telrero.engine

import com.telrero.data.ConfigDefaults
import com.telrero.data.db.BlockTask

/**
 * Pure decision logic for redemption-task runtime behavior. Given the active preset mode and
 * how much that block has already been reduced by this module's tasks, it decides whether a
 * just-completed task should shorten the active block, and by how much.
 *
 * Side-effect free (no Android/Context dependencies).
 *
 * Hard invariants:
 * - a task credits at most once ever.
 * - total reduction per block never exceeds half the original block length.
 * - only REDUCE mode ever produces a non-zero reduction.
 */
object BlockTaskPolicy {

    const val MODE_OFF = "OFF"
    const val MODE_SHOW = "SHOW"
    const val MODE_REDUCE = "REDUCE"

    val MODES = listOf(MODE_OFF, MODE_SHOW, MODE_REDUCE)

    /** Tasks a REDUCE block offers: each may take a quarter of the block, and half is the cap. */
    const val REDUCE_TASK_COUNT = 2

    /** Tasks must have been written down at least this long before the block started. */
    private const val RECENCY_WINDOW_MS = 10 * 60_000L

    /** Minimum time spent in the block before a task may shorten it. */
    private const val MIN_BLOCK_AGE_MS = 30_000L

    data class Decision(
        val reductionMs: Long,
        val explanation: String,
    ) {
        val credited: Boolean get() = reductionMs > 0L
    }

    fun evaluate(
        mode: String,
        task: BlockTask,
        blockStartMs: Long,
        originalDurationMs: Long,
        alreadyReducedMs: Long,
        nowMs: Long,
    ): Decision {
        if (mode != MODE_REDUCE) {
            return Decision(0L, "tasks do not shorten blocks in this preset")
        }
        // Zero means the task has never credited a block; any other value blocks a second credit.
        if (task.creditedBlockId != 0L) {
            return Decision(0L, "this task already shortened a block")
        }
        // The task must be at least 10 minutes older than the block start. For example, a block
        // starting at 1_000_000 only accepts tasks created at or before 400_000.
        if (task.createdAtMs > blockStartMs - RECENCY_WINDOW_MS) {
            return Decision(0L, "only tasks written down before the block can shorten it")
        }
        if (nowMs - blockStartMs < MIN_BLOCK_AGE_MS) {
            return Decision(0L, "wait 30s into the block")
        }
        // Caps the total at half the block. A 3_600_000 ms block allows 1_800_000 in all, at
        // 900_000 per task, so a third task gets nothing.
        val maxTotal = (originalDurationMs * ConfigDefaults.TASK_MAX_TOTAL_REDUCTION_FRACTION).toLong()
        val allowance = (maxTotal - alreadyReducedMs).coerceAtLeast(0L)
        if (allowance <= 0L) {
            return Decision(0L, "tasks already removed the maximum from this block")
        }
        // Each task takes a quarter of the original length, trimmed to whatever allowance remains.
        val reduction = minOf((originalDurationMs * ConfigDefaults.TASK_REDUCTION_FRACTION).toLong(), allowance)
        return Decision(reduction, "−${reduction / 1000}s for completing a task")
    }
}
