/*
 * Immutable value pairing an adaptive outcome with its new minute limit, day counts and a reason;
 * previous-week counts default to zero.
 */
package com.telrero.engine

data class AdaptiveDecision(
    val outcome: AdaptiveOutcome,
    val newLimitMinutes: Int,
    val compliantDays: Int,
    val consideredDays: Int,
    val reason: String,
    val previousWeekCompliantDays: Int = 0,
    val previousWeekDays: Int = 0,
)
