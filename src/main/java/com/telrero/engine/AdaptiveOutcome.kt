/*
 * Fixed set of five outcomes that an AdaptiveDecision reports.
 */
package com.telrero.engine

enum class AdaptiveOutcome {
    REDUCE,
    HOLD,
    GOAL_REACHED,
    NO_OP,
    RELAX,
}
