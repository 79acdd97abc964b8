/*
 * Saves the location preset status string verbatim, overwriting whatever status was stored.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setLocationPresetStatus(status: String) {
    this[AppPreferences.KEY_LOCATION_PRESET_STATUS] = status
}
