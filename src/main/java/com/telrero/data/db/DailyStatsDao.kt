/*
 * Room DAO for daily_stats rows keyed by date string: write whole rows, read by date or newest
 * first, bump the lock counter and prune old days.
 */
package com.telrero.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DailyStatsDao {
    /**
     * REPLACE overwrites the whole row for an existing date.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(stats: DailyStats)

    @Query("SELECT * FROM daily_stats WHERE date = :date")
    suspend fun getByDate(date: String): DailyStats?

    @Query("SELECT * FROM daily_stats ORDER BY date DESC LIMIT :limit")
    fun getRecentDays(limit: Int = 7): Flow<List<DailyStats>>

    @Query("SELECT * FROM daily_stats ORDER BY date DESC LIMIT :limit")
    suspend fun getRecentDaysOnce(limit: Int = 7): List<DailyStats>

    /**
     * Changes nothing if no row exists for this date.
     */
    @Query("UPDATE daily_stats SET lockCount = lockCount + 1 WHERE date = :date")
    suspend fun incrementLockCount(date: String)

    /**
     * A text comparison, so dates must sort as strings.
     */
    @Query("DELETE FROM daily_stats WHERE date < :cutoffDate")
    suspend fun deleteOlderThan(cutoffDate: String)
}
