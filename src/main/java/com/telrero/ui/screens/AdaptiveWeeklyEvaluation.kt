/*
 * Runs the manager's weekly evaluation at the current wall-clock time and passes true as its
 * second argument.
 */
package com.telrero.ui.screens

import android.content.Context

import com.telrero.data.AppPreferences
import com.telrero.engine.AdaptiveLimitManager

internal suspend fun evaluateAdaptiveWeekly(context: Context, prefs: AppPreferences) {
    AdaptiveLimitManager(context, prefs).maybeEvaluateWeekly(System.currentTimeMillis(), true)
}
