package com.telrero.ui.screens

import androidx.compose.runtime.MutableState
import com.telrero.data.db.DailyStats

// Stores the collected stats of the last 30 days in the given state.
internal fun MutableState<List<DailyStats>>.collectLast30(stats: List<DailyStats>) {
    // No trimming or sorting happens here. The list is stored exactly as passed, so the caller
    // decides which days it holds.
    this.value = stats
}
