package com.telrero.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room entity: a task stored in its own table.
 */
@Entity(tableName = "block_tasks")
data class BlockTask(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** The task text. */
    val title: String,
    /** When the task was captured. */
    val createdAtMs: Long = System.currentTimeMillis(),
    /** Completion time; 0 by default. */
    val completedAtMs: Long = 0L,
    /** Id of the block this task was credited to; 0 by default. */
    val creditedBlockId: Long = 0L,
)
