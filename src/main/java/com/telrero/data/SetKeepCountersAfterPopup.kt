/*
 * Stores the keep-counters-after-popup flag in mutable preferences, replacing any previous value.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setKeepCountersAfterPopup(enabled: Boolean) {
    this[AppPreferences.KEY_KEEP_COUNTERS_AFTER_POPUP] = enabled
}
