/*
 * Sets the escalation level to zero and clears the stored time of the last escalation end.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun resetEscalation(prefs: MutablePreferences) {
        prefs[AppPreferences.KEY_ESCALATION_LEVEL] = 0
        prefs[AppPreferences.KEY_ESCALATION_LAST_END_MS] = 0L
    }
