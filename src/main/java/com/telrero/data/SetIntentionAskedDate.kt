/*
 * Saves the intention-asked date string verbatim, replacing any earlier value.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setIntentionAskedDate(date: String) {
    this[AppPreferences.KEY_INTENTION_ASKED_DATE] = date
}
