/*
 * Stores the per-preset escalation flag in the given mutable preferences
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setPerPresetEscalation(prefs: MutablePreferences, enabled: Boolean) {
    prefs[AppPreferences.KEY_PER_PRESET_ESCALATION] = enabled
}
