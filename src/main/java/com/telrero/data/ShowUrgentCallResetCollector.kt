/*
 * Maps each Preferences snapshot to the show-urgent-call-reset flag. When the key is missing, it
 * emits preferences.stickyBool("show_urgent_call_reset", false) instead, evaluated per such
 * emission.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ShowUrgentCallResetCollector(private val collector: FlowCollector<Boolean>, private val preferences: AppPreferences) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppPreferences.KEY_SHOW_URGENT_CALL_RESET] ?: preferences.stickyBool("show_urgent_call_reset", false))
    }
}
