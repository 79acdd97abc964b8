/*
 * Saves escalation max seconds, clamping negatives: -5 is stored as 0.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setEscalationMaxSeconds(value: Int) {
    this[AppPreferences.KEY_ESCALATION_MAX_SECONDS] = value.coerceAtLeast(0)
}
