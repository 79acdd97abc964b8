/*
 * Room access to the presets table: a live Flow or one-shot reads of every row, lookups by id or
 * by the default flag, replace-on-conflict upserts, deletes, and column updates. Queries ending in
 * All and the two clearing updates have no WHERE clause, so they change every row.
 */
package com.telrero.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.telrero.data.Preset
import kotlinx.coroutines.flow.Flow

@Dao
interface PresetDao {

    /**
     * Room emits the whole list again each time the presets table changes.
     */
    @Query("SELECT * FROM presets")
    fun getAllPresets(): Flow<List<Preset>>

    @Query("SELECT * FROM presets")
    suspend fun getAllOnce(): List<Preset>

    @Query("SELECT * FROM presets WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): Preset?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(preset: Preset)

    /**
     * Room matches the row to delete by the entity's primary key.
     */
    @Delete
    suspend fun delete(preset: Preset)

    /**
     * An id with no matching row changes nothing and raises no error.
     */
    @Query("UPDATE presets SET isEnabled = :enabled WHERE id = :id")
    suspend fun setEnabled(id: String, enabled: Boolean)

    @Query("UPDATE presets SET isEnabled = 0")
    suspend fun disableAllPresets()

    /**
     * After this, getDefaultPreset returns null until some row gets isDefault set again.
     */
    @Query("UPDATE presets SET isDefault = 0")
    suspend fun clearDefaultFlag()

    /**
     * Without ORDER BY, if several rows have isDefault set, which one LIMIT 1 returns is
     * unspecified.
     */
    @Query("SELECT * FROM presets WHERE isDefault = 1 LIMIT 1")
    suspend fun getDefaultPreset(): Preset?

    @Query("UPDATE presets SET maxScreenOnMinutesDaily = :minutes")
    suspend fun setMaxScreenOnMinutesDailyAll(minutes: Int)

    /**
     * Like the other *All setters, this updates every preset, enabled or not.
     */
    @Query("UPDATE presets SET showUrgentCall = :enabled")
    suspend fun setShowUrgentCallAll(enabled: Boolean)

    @Query("UPDATE presets SET showUrgentCallReset = :enabled")
    suspend fun setShowUrgentCallResetAll(enabled: Boolean)

    @Query("UPDATE presets SET emergencyUnlockEnabled = :enabled")
    suspend fun setEmergencyUnlockEnabledAll(enabled: Boolean)
}
