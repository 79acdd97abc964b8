/*
 * Stores the dismiss-block-on-preset-change flag into mutable preferences, replacing any earlier
 * value.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setDismissBlockOnPresetChange(enabled: Boolean) {
    this[AppPreferences.KEY_DISMISS_BLOCK_ON_PRESET_CHANGE] = enabled
}
