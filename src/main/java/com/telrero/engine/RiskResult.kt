/*
 * Holds one evaluation's clamped score, trigger flag, reason (null unless triggered) and
 * per-signal scores.
 */
package com.telrero.engine

data class RiskResult(
    val score: Float,
    val triggered: Boolean,
    val reason: TriggerReason?,
    val switchScore: Float,
    val reopenScore: Float,
    val sessionScore: Float,
    val scrollScore: Float,
    val hopScore: Float = 0f,
)
