/*
 * Copies each list that a daily-stats flow emits into a Compose state, replacing the previous
 * list.
 */
package com.telrero.ui.screens

import androidx.compose.runtime.MutableState
import com.telrero.data.db.DailyStats
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

private suspend fun collectRecentStats(recentStats: MutableState<List<DailyStats>>, stats: Flow<List<DailyStats>>) {
    // Suspends until the flow completes or the calling coroutine is cancelled.
    stats.collectLatest { recentStats.value = it }
}
