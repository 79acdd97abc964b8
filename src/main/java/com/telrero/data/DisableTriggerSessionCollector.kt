package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Individual disable flags per trigger type.
 * Default false (= enabled). Users must explicitly disable to change.
 */
class DisableTriggerSessionCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing session key reads as false, so the session trigger stays enabled until
        // disabled.
        collector.emit(value[AppPreferences.KEY_DISABLE_TRIGGER_SESSION] ?: false)
    }
}
