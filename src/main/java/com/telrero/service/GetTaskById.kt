package com.telrero.service

import com.telrero.data.db.BlockTask
import com.telrero.data.db.BlockTaskDao

/**
 * The nullable result means callers must handle a missing task.
 */
private suspend fun OverlayService.getTaskById(dao: BlockTaskDao, taskId: Long): BlockTask? =
    dao.getById(taskId)
