package com.telrero.service

import android.content.Context
import com.telrero.data.db.AppDatabase
import com.telrero.data.db.BlockTask

/**
 * The tasks a block screen offers: the newest open tasks, up to the count asked for.
 */
object BlockTaskBank {

    suspend fun pickTasks(context: Context, count: Int): List<BlockTask> = loadOpenTasks(context).take(count)

    private suspend fun loadOpenTasks(context: Context): List<BlockTask> {
        // A database failure gives an empty list, the same as having no open tasks.
        return try {
            AppDatabase.getInstance(context).blockTaskDao().getOpen()
        } catch (e: Exception) {
            emptyList()
        }
    }
}
