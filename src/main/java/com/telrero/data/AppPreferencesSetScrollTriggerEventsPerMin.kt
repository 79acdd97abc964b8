/*
 * Stores the scroll trigger count per minute in mutable preferences, without validation.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun AppPreferences.setScrollTriggerEventsPerMin(prefs: MutablePreferences, value: Int) { prefs[AppPreferences.KEY_SCROLL_TRIGGER_EVENTS_PER_MIN] = value }
