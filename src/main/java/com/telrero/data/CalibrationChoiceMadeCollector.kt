/*
 * Turns each DataStore Preferences snapshot into the calibration-choice flag and passes it to the
 * wrapped downstream collector.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences

class CalibrationChoiceMadeCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val preferences: AppPreferences
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The stored key wins; only when it is absent is stickyBool consulted, with false as its
        // default.
        collector.emit(value[AppPreferences.KEY_CALIBRATION_CHOICE_MADE] ?: preferences.stickyBool("calibration_choice_made", false))
    }
}
