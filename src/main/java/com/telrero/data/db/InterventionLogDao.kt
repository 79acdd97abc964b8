package com.telrero.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface InterventionLogDao {

    /**
     * With id 0 Room autogenerates the key and returns the new rowid. An existing id aborts the
     * insert with an exception.
     */
    @Insert
    suspend fun insert(log: InterventionLog): Long

    @Update
    suspend fun update(log: InterventionLog)

    /**
     * startedAtMs is not unique, so when several rows share a millisecond this returns the last
     * inserted one.
     */
    @Query("SELECT * FROM intervention_log WHERE startedAtMs = :startedAtMs ORDER BY id DESC LIMIT 1")
    suspend fun getByStartedAt(startedAtMs: Long): InterventionLog?

    @Query("SELECT * FROM intervention_log WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): InterventionLog?

    @Query("SELECT * FROM intervention_log WHERE startedAtMs >= :fromMs ORDER BY startedAtMs ASC")
    suspend fun getSince(fromMs: Long): List<InterventionLog>

    @Query("SELECT * FROM intervention_log ORDER BY startedAtMs DESC LIMIT :limit")
    suspend fun getRecent(limit: Int): List<InterventionLog>

    /**
     * Rows with a null presetId or null feedback are never counted.
     */
    @Query("SELECT COUNT(*) FROM intervention_log WHERE kind = :kind AND presetId = :presetId AND startedAtMs >= :calibStartMs AND feedback IS NOT NULL")
    suspend fun countLearningFeedback(kind: String, presetId: String, calibStartMs: Long): Int

    /**
     * Rows with a null presetId are never deleted by this.
     */
    @Query("DELETE FROM intervention_log WHERE presetId = :presetId")
    suspend fun deleteForPreset(presetId: String)

    @Query("DELETE FROM intervention_log WHERE startedAtMs < :cutoffMs")
    suspend fun deleteOlderThan(cutoffMs: Long)

    @Query("SELECT * FROM intervention_log WHERE kind = :kind AND presetId = :presetId AND startedAtMs >= :calibStartMs AND feedback IS NOT NULL")
    suspend fun getLearningFeedback(
        kind: String, presetId: String, calibStartMs: Long
    ): List<InterventionLog>

    /**
     * Rows with feedback of any kind, and MANUAL_FLAG and MISSED rows with or without it, after
     * sinceMs (exclusive), oldest first.
     */
    @Query("""
        SELECT * FROM intervention_log
        WHERE presetId = :presetId AND startedAtMs > :sinceMs
        AND (feedback IS NOT NULL OR kind = '${InterventionLog.KIND_MANUAL_FLAG}' OR kind = '${InterventionLog.KIND_MISSED}')
        ORDER BY startedAtMs ASC, id ASC
    """)
    suspend fun getLearningVotes(presetId: String, sinceMs: Long): List<InterventionLog>

    /**
     * Every column is overwritten: passing null returnedAfterMs clears any earlier value.
     */
    @Query("UPDATE intervention_log SET outcome = :outcome, returnedAfterMs = :returnedAfterMs, endedAtMs = :endedAtMs WHERE id = :id")
    suspend fun updateOutcome(id: Long, outcome: String, returnedAfterMs: Long?, endedAtMs: Long)

    @Query("UPDATE intervention_log SET feedback = :feedback, intent = :intent, feedbackWeight = :weight WHERE id = :id")
    suspend fun updateFeedbackAndIntent(id: Long, feedback: String?, intent: String?, weight: Float)

}
