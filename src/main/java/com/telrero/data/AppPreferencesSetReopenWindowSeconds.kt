/*
 * Stores the reopen window seconds in the given mutable preferences, without validation.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun AppPreferences.setReopenWindowSeconds(prefs: MutablePreferences, value: Int) { prefs[AppPreferences.KEY_REOPEN_WINDOW_SECONDS] = value }
