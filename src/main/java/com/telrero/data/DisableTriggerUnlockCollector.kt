/*
 * Maps each preferences snapshot to the unlock-trigger disable flag, reading an unset key as
 * false, meaning not disabled.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DisableTriggerUnlockCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppPreferences.KEY_DISABLE_TRIGGER_UNLOCK] ?: false)
    }
}
