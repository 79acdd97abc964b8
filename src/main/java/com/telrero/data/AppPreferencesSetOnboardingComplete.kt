/*
 * Records only the onboarding flag in the passed mutable preferences
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences

fun setOnboardingComplete(prefs: MutablePreferences, complete: Boolean) {
    prefs[AppPreferences.KEY_ONBOARDING_COMPLETE] = complete
}
