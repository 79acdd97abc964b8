/*
 * Returns an edit lambda that writes the string unchanged under KEY_DAILY_LOCK_RESET_DATE, with no
 * format check.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setDailyLockResetDateEdit(value: String): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[AppPreferences.KEY_DAILY_LOCK_RESET_DATE] = value
}
