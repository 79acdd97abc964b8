package com.telrero.service

import com.telrero.data.db.AppDatabase
import com.telrero.data.db.BlockTask

private suspend fun OverlayService.loadOpenTasks(): List<BlockTask> {
    // A database failure gives an empty list, the same as having no open tasks.
    return try {
        AppDatabase.getInstance(applicationContext).blockTaskDao().getOpen()
    } catch (e: Exception) {
        emptyList()
    }
}
