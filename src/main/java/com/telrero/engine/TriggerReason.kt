/*
 * Lists twelve causes a trigger can carry, from app switching and unlocks to screen-on limits and
 * manual.
 */
package com.telrero.engine

enum class TriggerReason {
    RAPID_APP_SWITCHING,
    CROSS_APP_HOP,
    RAPID_UNLOCKS,
    REOPEN_LOOP,
    LONG_SESSION,
    SCROLL_RATE,
    COMPULSION,
    COMBINED,
    DAILY_SCREEN_ON_LIMIT,
    SCREEN_ON_STREAK,
    ALLOW_LIST,
    MANUAL,
}
