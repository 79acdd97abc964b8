/*
 * Saves the escalation multiplier clamped to ConfigDefaults bounds; out-of-range input lands on
 * the nearer bound.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setEscalationMultiplier(value: Float) {
    this[AppPreferences.KEY_ESCALATION_MULTIPLIER] = value.coerceIn(ConfigDefaults.ESCALATION_MULTIPLIER_MIN, ConfigDefaults.ESCALATION_MULTIPLIER_MAX)
}
