/*
 * Maps each preferences snapshot to the toast-usage-warnings flag and forwards one value per
 * snapshot. No deduplication is done, so the same value can repeat when only other keys change.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ToastUsageWarningsCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(prefs: Preferences) {
        // Defaults to true when the key is unset.
        val raw = prefs[AppPreferences.KEY_TOAST_USAGE_WARNINGS] ?: true
        downstream.emit(raw)
    }
}
