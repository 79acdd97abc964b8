/*
 * Writes the emergency-unlock flag into mutable preferences, overwriting any value already stored.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setEmergencyUnlockEnabled(enabled: Boolean) {
    this[AppPreferences.KEY_EMERGENCY_UNLOCK_ENABLED] = enabled
}
