package com.telrero.engine

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The record a manual flag captures: when it was taken, and the current
 * observed value vs. threshold for every available signal.
 */
data class SignalSnapshot(
    val atMs: Long,
    val app: String?,
    val presetId: String?,
    val presetName: String?,
    val phase: LearningModel.Phase,
    val readings: List<Reading>,
    /** Extra context, merged into [toJson]'s output as top-level keys when non-null. */
    val extras: Map<String, Any?> = emptyMap(),
) {
    data class Reading(
        val reason: String,
        val observed: Double,
        val threshold: Double,
        val enabled: Boolean,
        val unit: String,
    ) {
        /**
         * A non-positive threshold yields 0.0 instead of dividing by it. For example, 58 observed
         * over 60 gives about 0.97.
         */
        val ratio: Double get() = if (threshold > 0) observed / threshold else 0.0

        /** e.g. "daily=58/60min(off)" */
        fun describe(): String =
            "${shortName(reason)}=${num(observed)}/${num(threshold)}${unit}" +
                if (enabled) "" else "(off)"
    }

    /** The specific signals a manual flag should pin a labeled threshold to:
     *  any enabled, learnable signal already at >=40% of its current threshold
     *  (capped at the top two) — or, if nothing is close to its cap yet, just
     *  the single highest-ratio one. */
    fun manualFlagTargets(): List<Reading> {
        val considered = readings.filter {
            it.enabled && it.observed > 0 && it.threshold > 0 && it.reason in LearningModel.LEARNABLE_REASONS
        }.sortedByDescending { it.ratio }
        // The list is already sorted by ratio, so this keeps the two closest signals.
        val close = considered.filter { it.ratio >= 0.4 }.take(2)
        // This is empty when no reading qualifies.
        return close.ifEmpty { considered.take(1) }
    }

    fun toJson(targets: List<Reading> = emptyList()): String {
        val obj = JSONObject()
        obj.put("atMs", atMs)
        // With org.json, putting a null value removes the key, so a null app is omitted rather
        // than written as null.
        obj.put("app", app)
        obj.put("presetId", presetId)
        obj.put("presetName", presetName)
        obj.put("phase", phase.name)
        obj.put("signals", JSONArray(readings.map {
            JSONObject()
                .put("reason", it.reason)
                .put("observed", it.observed)
                .put("threshold", it.threshold)
                .put("enabled", it.enabled)
                .put("unit", it.unit)
        }))
        if (targets.isNotEmpty()) {
            obj.put("targets", JSONArray(targets.map {
                JSONObject().put("reason", it.reason).put("observed", it.observed).put("threshold", it.threshold)
            }))
        }
        // Extras are written after the fixed keys, so an extra with the same name replaces them.
        // Null extras are skipped.
        extras.forEach { (k, v) -> if (v != null) obj.put(k, v) }
        return obj.toString()
    }

    /** One compact line of all readings. */
    fun describe(): String = readings.joinToString(" ") { it.describe() }

    companion object {
        /**
         * Unknown reasons are lowercased with Locale.US so the output does not change with the
         * device locale.
         */
        fun shortName(reason: String): String = when (reason) {
            "RAPID_UNLOCKS" -> "unlocks"
            "REOPEN_LOOP" -> "reopen"
            "DAILY_SCREEN_ON_LIMIT" -> "daily"
            "LONG_SESSION" -> "session"
            "SCREEN_ON_STREAK" -> "streak"
            "RAPID_APP_SWITCHING" -> "switch"
            "SCROLL_RATE" -> "scroll"
            "COMPULSION" -> "compulsion"
            "CROSS_APP_HOP" -> "hop"
            "COMBINED" -> "score"
            else -> reason.lowercase(Locale.US)
        }

        /**
         * Whole values print without decimals and others with two, so 58.0 gives "58" and 0.456
         * gives "0.46". Locale.US keeps the dot as the decimal separator.
         */
        private fun num(v: Double): String = if (v == v.toLong().toDouble()) v.toLong().toString() else String.format(Locale.US, "%.2f", v)
    }
}
