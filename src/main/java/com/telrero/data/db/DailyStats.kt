package com.telrero.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Daily aggregated statistics for dashboard display.
 * One row per day.
 */
@Entity(tableName = "daily_stats")
data class DailyStats(
    @PrimaryKey val date: String,
    val lockCount: Int = 0,
    val switchCount: Int = 0,
    val screenOnMinutes: Int = 0,
    val topAppsJson: String = "{}",
    val loopsBroken: Int = 0,
    val fastReturns: Int = 0,
    val longestSessionMinutes: Int = 0,
    val interventionCount: Int = 0
)
