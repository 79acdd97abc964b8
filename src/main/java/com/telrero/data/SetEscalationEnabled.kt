/*
 * Records the escalation-enabled flag in mutable preferences, replacing any prior value.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setEscalationEnabled(enabled: Boolean) {
    this[AppPreferences.KEY_ESCALATION_ENABLED] = enabled
}
