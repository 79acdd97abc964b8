/*
 * Holds one set of detection thresholds copied from a Preset, and round-trips it through a JSON
 * string. toJson writes every field plus a version number. fromJson reads the string back, giving
 * each missing key the value from an optional fallback Preset, or else a fixed constant. Version 2
 * changed how reopenCount is stored, so fromJson lowers the count in older snapshots by one. Blank
 * or malformed input yields null.
 */
package com.telrero.data

import org.json.JSONObject

/**
 * hopDistinctApps defaults to 5 when it is not given. fromJson uses the same 5 when there is
 * neither a key nor a fallback preset.
 */
data class BaselineSnapshot(
    val switchThreshold: Int,
    val reopenCount: Int,
    val sessionThresholdMinutes: Int,
    val scrollHardTriggerEventsPerMin: Int,
    val riskThreshold: Float,
    val unlockBurstThreshold: Int,
    val unlockBurstWindowSeconds: Int,
    val maxScreenOnMinutesDaily: Int,
    val maxScreenOnStreakMinutes: Int,
    val cooldownSeconds: Int,
    val hopDistinctApps: Int = 5,
) {
    /**
     * VERSION is written so fromJson can tell which reopenCount encoding it is reading.
     * riskThreshold is widened to Double, so 0.70f is stored as 0.699999988079071.
     */
    fun toJson(): String = JSONObject().apply {
        put("v", VERSION)
        put("switchThreshold", switchThreshold)
        put("reopenCount", reopenCount)
        put("sessionThresholdMinutes", sessionThresholdMinutes)
        put("scrollHardTriggerEventsPerMin", scrollHardTriggerEventsPerMin)
        put("riskThreshold", riskThreshold.toDouble())
        put("unlockBurstThreshold", unlockBurstThreshold)
        put("unlockBurstWindowSeconds", unlockBurstWindowSeconds)
        put("maxScreenOnMinutesDaily", maxScreenOnMinutesDaily)
        put("maxScreenOnStreakMinutes", maxScreenOnStreakMinutes)
        put("cooldownSeconds", cooldownSeconds)
        put("hopDistinctApps", hopDistinctApps)
    }.toString()

    companion object {
        // fromJson treats a snapshot without "v" as version 1.
        const val VERSION = 2

        // Copies the preset field for field, so the result is already in the version-2 encoding.
        fun fromPreset(preset: Preset): BaselineSnapshot = BaselineSnapshot(
            switchThreshold = preset.switchThreshold,
            reopenCount = preset.reopenCount,
            sessionThresholdMinutes = preset.sessionThresholdMinutes,
            scrollHardTriggerEventsPerMin = preset.scrollHardTriggerEventsPerMin,
            riskThreshold = preset.riskThreshold,
            unlockBurstThreshold = preset.unlockBurstThreshold,
            unlockBurstWindowSeconds = preset.unlockBurstWindowSeconds,
            maxScreenOnMinutesDaily = preset.maxScreenOnMinutesDaily,
            maxScreenOnStreakMinutes = preset.maxScreenOnStreakMinutes,
            cooldownSeconds = preset.cooldownSeconds,
            hopDistinctApps = preset.hopDistinctApps,
        )

        // Returns null for null, empty or whitespace-only input, and for any exception while
        // parsing or building the snapshot.
        fun fromJson(raw: String?, fallback: Preset? = null): BaselineSnapshot? {
            if (raw.isNullOrBlank()) return null
            return try {
                val o = JSONObject(raw)
                // A missing "v" means version 1.
                val v = o.optInt("v", 1)
                val defReopen = fallback?.reopenCount ?: 2
                // For pre-version-2 snapshots a missing key without a fallback preset gets
                // decremented too: default 2 becomes 1. A stored 3 becomes 2, and a stored 1 stays
                // 1. The fallback preset's count is already in the current encoding.
                val stored = o.optInt("reopenCount", defReopen)
                // With a fallback preset, a version-1 snapshot that lacks reopenCount keeps the
                // preset's count as it is, because the decrement needs either the key itself or a
                // null fallback.
                BaselineSnapshot(
                    switchThreshold = o.optInt("switchThreshold", fallback?.switchThreshold ?: 10),
                    // Snapshots older than version 2 stored the reopen count one higher.
                    reopenCount = if (v < 2 && (o.has("reopenCount") || fallback == null)) (stored - 1).coerceAtLeast(1) else stored,
                    sessionThresholdMinutes = o.optInt("sessionThresholdMinutes", fallback?.sessionThresholdMinutes ?: 10),
                    scrollHardTriggerEventsPerMin = o.optInt("scrollHardTriggerEventsPerMin", fallback?.scrollHardTriggerEventsPerMin ?: 120),
                    riskThreshold = o.optDouble("riskThreshold", (fallback?.riskThreshold ?: 0.70f).toDouble()).toFloat(),
                    unlockBurstThreshold = o.optInt("unlockBurstThreshold", fallback?.unlockBurstThreshold ?: 3),
                    unlockBurstWindowSeconds = o.optInt("unlockBurstWindowSeconds", fallback?.unlockBurstWindowSeconds ?: 60),
                    maxScreenOnMinutesDaily = o.optInt("maxScreenOnMinutesDaily", fallback?.maxScreenOnMinutesDaily ?: 0),
                    maxScreenOnStreakMinutes = o.optInt("maxScreenOnStreakMinutes", fallback?.maxScreenOnStreakMinutes ?: 0),
                    cooldownSeconds = o.optInt("cooldownSeconds", fallback?.cooldownSeconds ?: 60),
                    hopDistinctApps = o.optInt("hopDistinctApps", fallback?.hopDistinctApps ?: 5),
                )
            } catch (_: Exception) {
                // optInt and optDouble return the default for a value that is not a number instead
                // of throwing, so mostly malformed JSON text ends up here.
                null
            }
        }
    }
}
