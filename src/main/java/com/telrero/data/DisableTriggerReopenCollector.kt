/*
 * Turns each Preferences snapshot into the reopen disable flag and passes it downstream.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences

class DisableTriggerReopenCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields false, with no stickyBool fallback.
        collector.emit(value[AppPreferences.KEY_DISABLE_TRIGGER_REOPEN] ?: false)
    }
}
