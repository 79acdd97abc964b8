/*
 * Saves the unlock-burst threshold in prefs, clamped to the ConfigDefaults bounds.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun AppPreferences.setUnlockBurstThreshold(prefs: MutablePreferences, value: Int) {
    // Out-of-range values snap to the nearer bound, so anything below UNLOCK_BURST_THRESHOLD_MIN
    // is stored as that minimum.
    prefs[AppPreferences.KEY_UNLOCK_BURST_THRESHOLD] = value.coerceIn(ConfigDefaults.UNLOCK_BURST_THRESHOLD_MIN, ConfigDefaults.UNLOCK_BURST_THRESHOLD_MAX)
}
