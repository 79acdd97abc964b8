/*
 * Turns each preferences snapshot into the set of calibration targets stored under one key, then
 * forwards that set downstream.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/** Calibration targets are stored as one comma-separated string. */
class CalibrationTargetsCollector(private val collector: FlowCollector<Set<String>>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[AppPreferences.KEY_CALIBRATION_TARGETS] ?: ""
        // A missing or blank value gives an empty set; "a,b,a" gives {"a","b"}, without trimming
        // spaces.
        val set = if (raw.isBlank()) emptySet() else raw.split(",").toSet()
        collector.emit(set)
    }
}
