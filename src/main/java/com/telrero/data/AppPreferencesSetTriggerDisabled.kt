/*
 * Writes the disabled flag under whichever Boolean key the caller passes, so this one setter can
 * serve any such trigger key.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal suspend fun AppPreferences.setTriggerDisabled(
    prefs: MutablePreferences,
    key: Preferences.Key<Boolean>,
    disabled: Boolean,
) {
    prefs[key] = disabled
}
