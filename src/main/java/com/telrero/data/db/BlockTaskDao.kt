/*
 * Room data access for block_tasks. A task counts as open while completedAtMs is 0 and as
 * completed once it is above 0. Both lists are offered as live flows or one-off reads.
 */
package com.telrero.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface BlockTaskDao {

    @Query("SELECT * FROM block_tasks WHERE completedAtMs = 0 ORDER BY createdAtMs DESC")
    fun observeOpen(): Flow<List<BlockTask>>

    @Query("SELECT * FROM block_tasks WHERE completedAtMs = 0 ORDER BY createdAtMs DESC")
    suspend fun getOpen(): List<BlockTask>

    /**
     * A task with id 0 gets a new generated row; a task with an existing id replaces that row.
     * Returns the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(task: BlockTask): Long

    @Query("DELETE FROM block_tasks WHERE id = :id")
    suspend fun delete(id: Long)

    /**
     * Deletes only completed tasks finished strictly before the cutoff. Open tasks, stored with 0,
     * never match.
     */
    @Query("DELETE FROM block_tasks WHERE completedAtMs > 0 AND completedAtMs < :cutoffMs")
    suspend fun deleteCompletedOlderThan(cutoffMs: Long)

    @Query("SELECT * FROM block_tasks WHERE id = :id")
    suspend fun getById(id: Long): BlockTask?

    @Query("SELECT * FROM block_tasks WHERE completedAtMs > 0 ORDER BY completedAtMs DESC")
    fun observeRecent(): Flow<List<BlockTask>>

    @Query("SELECT COUNT(*) FROM block_tasks WHERE creditedBlockId = :blockId")
    suspend fun countCreditedForBlock(blockId: Long): Int
}
