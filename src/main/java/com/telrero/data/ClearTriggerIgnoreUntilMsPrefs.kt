/*
 * Resets the trigger ignore-until timestamp to 0, so the key stays present.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun clearTriggerIgnoreUntilMsPrefs(prefs: MutablePreferences) {
    prefs[AppPreferences.KEY_TRIGGER_IGNORE_UNTIL_MS] = 0L
}
