/*
 * Turns each Preferences snapshot into the onboarding-complete flag and passes it downstream.
 */
package com.telrero.data

import androidx.datastore.preferences.core.Preferences

class OnboardingCompleteCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
    private val preferences: AppPreferences
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    /**
     * When the onboarding key is absent, the default is worked out before stickyBool is called.
     * For example, with no onboarding key and the calibration key stored as true,
     * stickyBool("onboarding_complete", true) is called. If both keys are absent, a second
     * stickyBool lookup for calibration_choice_made runs first.
     */
    override suspend fun emit(value: Preferences) {
        // Without a stored onboarding flag, the calibration choice serves as the default.
        collector.emit(
            value[AppPreferences.KEY_ONBOARDING_COMPLETE]
                ?: preferences.stickyBool("onboarding_complete", value[AppPreferences.KEY_CALIBRATION_CHOICE_MADE] ?: preferences.stickyBool("calibration_choice_made", false))
        )
    }
}
