/*
 * Stores the manual-flag-starts-block setting in mutable preferences, overwriting any prior value.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setManualFlagStartsBlock(enabled: Boolean) {
    this[AppPreferences.KEY_MANUAL_FLAG_STARTS_BLOCK] = enabled
}
