/*
 * Immutable record pairing a package name with a timestamp and event type.
 */
package com.telrero.data

data class UsageEvent(
    val packageName: String,
    val timestamp: Long,
    val eventType: Int,
)
