/*
 * Writes made-up screen-on totals for each of the five days before today into the daily stats
 * table. The minutes come from the adaptive current limit, or from the daily maximum preference
 * when that limit is not positive. Every day gets the same value.
 */
package com.telrero.ui.screens

import android.content.Context
import android.os.Build

import androidx.annotation.RequiresApi

import com.telrero.data.AppPreferences
import com.telrero.data.db.AppDatabase
import com.telrero.data.db.DailyStats

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.flow.first

// Fills the previous five days with usage a little below the current limit (at least 30 minutes).
@RequiresApi(Build.VERSION_CODES.O)
internal suspend fun seedAdaptiveDailyStats(context: Context, prefs: AppPreferences) {
    val dao = AppDatabase.getInstance(context).dailyStatsDao()
    val currentLimitSync = prefs.getAdaptiveCurrentLimitSync()
    val current = if (currentLimitSync > 0) {
        currentLimitSync
    } else {
        prefs.maxScreenOnMinutesDaily.first()
    }
    // This is ten minutes under the limit, with a floor of 30. A limit of 60 gives 50, while 35
    // gives 25, which is raised to 30.
    val compliantMinutes = (current - 10).coerceAtLeast(30)

    for (daysAgo in 1..5) {
        val dateStr = LocalDate.now()
            .minusDays(daysAgo.toLong())
            .format(DateTimeFormatter.ISO_LOCAL_DATE)
        dao.upsert(
            DailyStats(
                date = dateStr,
                screenOnMinutes = compliantMinutes
            )
        )
    }
}
