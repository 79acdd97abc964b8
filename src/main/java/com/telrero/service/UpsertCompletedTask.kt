package com.telrero.service

import com.telrero.data.db.BlockTask
import com.telrero.data.db.BlockTaskDao
import com.telrero.engine.BlockTaskPolicy

private suspend fun OverlayService.upsertCompletedTask(
    dao: BlockTaskDao,
    task: BlockTask,
    endedAt: Long,
    decision: BlockTaskPolicy.Decision
): Long {
    // A credited decision claims the current blockId; otherwise the task's existing credit is
    // kept.
    val creditedBlockId = if (decision.credited) blockId else task.creditedBlockId
    return dao.upsert(
        task.copy(
            completedAtMs = endedAt,
            creditedBlockId = creditedBlockId
        )
    )
}
