package com.telrero.service

import android.app.Service
import com.telrero.engine.TriggerReason

/**
 * Android Service; TriggerCandidate is private, so candidates are only visible inside this class.
 */
class MonitorService : Service() {
    // One trigger candidate: its reason, app, observed and threshold values, and detail text.
    private data class TriggerCandidate(
        val reason: TriggerReason,
        val app: String,
        val observed: Double,
        val threshold: Double,
        val detail: String
    )
}
