/*
 * Persists an EscalationState by writing its level and last block start and end times to three
 * separate preference keys, unclamped.
 */
package com.telrero.data

import androidx.datastore.preferences.core.MutablePreferences
import com.telrero.engine.BlockDurationPolicy.EscalationState

internal suspend fun MutablePreferences.setEscalationState(state: EscalationState) {
    this[AppPreferences.KEY_ESCALATION_LEVEL] = state.level
    this[AppPreferences.KEY_ESCALATION_LAST_START_MS] = state.lastBlockStartMs
    this[AppPreferences.KEY_ESCALATION_LAST_END_MS] = state.lastBlockEndMs
}
