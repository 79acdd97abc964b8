/*
 * Stores the full-airplane-during-block flag in mutable preferences, overwriting any earlier
 * value.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setFullAirplaneDuringBlock(enabled: Boolean) {
    this[AppPreferences.KEY_FULL_AIRPLANE_DURING_BLOCK] = enabled
}
