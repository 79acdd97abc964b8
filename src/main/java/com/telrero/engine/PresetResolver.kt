package com.telrero.engine

import com.telrero.data.ConfigDefaults
import com.telrero.data.Preset
import com.telrero.data.PresetFactory
import com.telrero.data.PresetSchedule

/**
 * Pure, Android-free implementation of the preset matching algorithm.
 *
 * Model:
 *   Each preset P is a set of user-configured conditions  S1=TimeSchedule,
 *   S2=LocationCheck. With both conditions enabled the preset matches "now"
 *   when both hold (AND mode) or when either holds (OR mode); with a single
 *   enabled condition that condition alone decides. A preset with no enabled
 *   condition is "static" and only matches as the fallback. The resolver
 *   walks a deterministic total order and returns the first match.
 */
object PresetResolver {

    enum class LocationStatus { INSIDE, OUTSIDE, UNKNOWN }

    data class LocationCheck(
        val status: LocationStatus,
        val distanceMeters: Float = -1f,
        val fixAgeMs: Long = -1L,
        val accuracyMeters: Float = -1f,
        val detail: String = ""
    ) {
        fun describe(): String = buildString {
            append(status.name)
            // Negative values mean the field is absent, so it is omitted from the text.
            if (distanceMeters >= 0f) append(" dist=${distanceMeters.toInt()}m")
            if (accuracyMeters >= 0f) append(" acc=${accuracyMeters.toInt()}m")
            // Integer division floors the age. Example: 1999 ms shows as 1s.
            if (fixAgeMs >= 0) append(" age=${fixAgeMs / 1000}s")
            if (detail.isNotBlank()) append(" ($detail)")
        }
    }

    data class Context(
        val nowMs: Long,
        val minuteOfDay: Int,
        val dayBit: Int,
        val previousDayBit: Int,
        val currentPresetId: String?,
        val learningWeekActive: Boolean,
        /** presetId -> wall-clock ms of the last confirmed-inside location fix. */
        val lastInsideAtMs: Map<String, Long> = emptyMap(),
        val locationGraceMs: Long = ConfigDefaults.LOCATION_GRACE_PERIOD_MS
    )

    data class Evaluation(
        val preset: Preset,
        val rank: Int,
        val timeMatch: Boolean?,
        val location: LocationCheck?,
        val matched: Boolean,
        val viaGrace: Boolean,
        val note: String
    ) {
        fun describe(): String = buildString {
            // takeLast returns the whole id when it is shorter than 12 characters.
            append("#$rank ${preset.name}[${preset.id.takeLast(12)}] ")
            append("prio=${preset.priority} tier=${tier(preset)}")
            if (preset.scheduleEnabled) {
                append(" time=${PresetSchedule.describe(preset)}:$timeMatch")
            }
            if (preset.locationEnabled) {
                append(" loc=${location?.describe() ?: "n/a"}")
            }
            if (preset.scheduleEnabled && preset.locationEnabled) {
                append(if (preset.requireBothTimeAndLocation) " AND" else " OR")
            }
            append(" → ${if (matched) "MATCH" else "no"}")
            if (viaGrace) append(" (stale-location grace)")
            if (note.isNotBlank()) append(" $note")
        }
    }

    data class Resolution(
        val preset: Preset?,
        val reason: String,           // time | location | grace | time+location | static | default | none
        val humanReason: String,
        val evaluations: List<Evaluation>,
        val dependsOnStaleLocation: Boolean
    )

    /** Tie-break tier: higher = more selective = wins. time+location(AND) > time+location(OR) > location > time > static. */
    fun tier(p: Preset): Int = when {
        p.scheduleEnabled && p.locationEnabled && p.requireBothTimeAndLocation -> 4
        p.scheduleEnabled && p.locationEnabled -> 3
        p.locationEnabled -> 2
        p.scheduleEnabled -> 1
        else -> 0
    }

    /** Deterministic total order used to walk candidates. */
    fun order(presets: List<Preset>): List<Preset> =
        presets.sortedWith(
            compareByDescending<Preset> { it.priority }
                .thenByDescending { tier(it) }
                .thenBy {
                    // A smaller radius sorts first as the more specific place. Presets without
                    // location get Float.MAX_VALUE and sort after every location preset of the
                    // same priority and tier.
                    if (it.locationEnabled) it.locationRadiusMeters else Float.MAX_VALUE
                }
                .thenByDescending { it.createdAt }
        )

    /**
     * Candidate filtering. During the learning week only the calibration
     * context presets are kept; every other preset stays inert.
     */
    fun candidates(presets: List<Preset>, learningWeekActive: Boolean): List<Preset> =
        presets.filter { p ->
            p.isEnabled &&
                (!learningWeekActive ||
                    PresetFactory.isCalibrationContextPreset(p.id))
        }

    /**
     * Core resolver. [locationFor] yields the location check for each
     * location-enabled preset (injected so the function stays pure and testable).
     */
    fun resolve(
        presets: List<Preset>,
        ctx: Context,
        locationFor: (Preset) -> LocationCheck
    ): Resolution {
        // Disabled presets are dropped. During the learning week, only calibration context presets
        // survive, including as statics for the fallback.
        val candidates = candidates(presets, ctx.learningWeekActive)
        // Static presets are left out of the walk, so a time or location match always beats them
        // whatever their priority.
        val active = order(candidates.filter { it.scheduleEnabled || it.locationEnabled })
        val evaluations = mutableListOf<Evaluation>()

        for ((index, preset) in active.withIndex()) {
            val time: Boolean? = if (preset.scheduleEnabled) {
                PresetSchedule.matches(preset, ctx.minuteOfDay, ctx.dayBit, ctx.previousDayBit)
            } else null

            val loc: LocationCheck? = if (preset.locationEnabled) {
                // This is called only for location-enabled presets reached before the first match.
                locationFor(preset)
            } else null

            val isCurrent = preset.id == ctx.currentPresetId
            val lastInside = ctx.lastInsideAtMs[preset.id] ?: 0L
            // A missing entry reads as 0, meaning never confirmed inside, so grace never applies.
            // Example: nowMs - lastInside = 540_000 is within the default 600_000 grace, and
            // 660_000 is not.
            val withinGrace = lastInside > 0L &&
                (ctx.nowMs - lastInside) <= ctx.locationGraceMs

            val locationHolds = when {
                loc == null -> null
                loc.status == LocationStatus.INSIDE -> true
                // Stale/missing fix: hold ONLY for the currently active
                // preset and only inside the grace window. Never manufacture
                // a fresh match from a stale position.
                loc.status == LocationStatus.UNKNOWN && isCurrent && withinGrace -> true
                // An UNKNOWN status outside the grace window fails for the current preset. For any
                // other preset, UNKNOWN falls through to else and fails too.
                loc.status == LocationStatus.UNKNOWN && isCurrent -> false
                loc.status == LocationStatus.OUTSIDE -> false
                else -> false
            }
            // This is true only when the grace branch above produced the hold, not when a fresh
            // INSIDE fix did.
            val locationGrace = loc?.status == LocationStatus.UNKNOWN &&
                isCurrent && withinGrace && locationHolds == true

            val matched = when {
                preset.scheduleEnabled && preset.locationEnabled ->
                    if (preset.requireBothTimeAndLocation)
                        (time == true) && (locationHolds == true)
                    else
                        (time == true) || (locationHolds == true)
                preset.scheduleEnabled -> time == true
                preset.locationEnabled -> locationHolds == true
                else -> false
            }
            // The match only depends on the stale location when the schedule alone would not carry it.
            val viaGrace = matched && locationGrace && (time != true || preset.requireBothTimeAndLocation)

            val note = when {
                loc?.status == LocationStatus.UNKNOWN && isCurrent && !withinGrace ->
                    if (lastInside > 0L)
                        "grace expired ${(ctx.nowMs - lastInside) / 1000}s after last confirmed fix"
                    else ""
                loc?.status == LocationStatus.UNKNOWN && !isCurrent ->
                    "needs a fresh fix to activate"
                else -> ""
            }

            evaluations += Evaluation(
                preset = preset,
                rank = index + 1,
                timeMatch = time,
                location = loc,
                matched = matched,
                viaGrace = viaGrace,
                note = note
            )

            if (matched) {
                // Grace is checked first so that a match carried by a stale position is never
                // reported as a time or location match.
                val reason = when {
                    viaGrace -> "grace"
                    time == true && loc?.status == LocationStatus.INSIDE -> "time+location"
                    loc?.status == LocationStatus.INSIDE -> "location"
                    else -> "time"
                }
                val humanReason = when (reason) {
                    "time" -> "Schedule ${PresetSchedule.describe(preset)} matches"
                    "location" -> "Location matches"
                    "time+location" ->
                        "Schedule ${PresetSchedule.describe(preset)} and location match"
                    "grace" -> "Kept: location temporarily unavailable (last confirmed " +
                        "${(ctx.nowMs - lastInside) / 60_000} min ago)"
                    else -> reason
                }
                // The walk stops at the first match, so later presets are never evaluated,
                // [locationFor] is not called for them, and they are absent from evaluations.
                return Resolution(
                    preset = preset,
                    reason = reason,
                    humanReason = humanReason,
                    evaluations = evaluations,
                    dependsOnStaleLocation = viaGrace
                )
            }
        }

        // Fall back: static presets, preferring the default preset when
        // present, then the priority-ordered rest.
        val statics = order(candidates.filter { !it.scheduleEnabled && !it.locationEnabled })
        // A default static preset is chosen ahead of a non-default static preset of higher
        // priority.
        val chosen = statics.firstOrNull { it.isDefault } ?: statics.firstOrNull()
        return if (chosen != null) {
            Resolution(
                preset = chosen,
                reason = if (chosen.isDefault) "default" else "static",
                humanReason = if (chosen.isDefault) "Default preset (no time/location preset matches)"
                else "Always-on preset (no time/location preset matches)",
                evaluations = evaluations,
                dependsOnStaleLocation = false
            )
        } else {
            // The evaluations are still returned, so the reason no preset matched can be
            // inspected.
            Resolution(
                preset = null,
                reason = "none",
                humanReason = "No preset matches now — nothing is blocked",
                evaluations = evaluations,
                dependsOnStaleLocation = false
            )
        }
    }
}
