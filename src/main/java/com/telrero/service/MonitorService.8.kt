package com.telrero.service

import android.app.Service
import com.telrero.data.AppPreferences
import com.telrero.data.DiagnosticsLogger
import com.telrero.data.MonitoringConfig
import com.telrero.data.MonitoringGlobals
import com.telrero.data.Preset
import com.telrero.data.PresetSchedule
import com.telrero.detection.AppSwitchDetector
import com.telrero.detection.ReopenDetector
import com.telrero.detection.SessionBehavior
import com.telrero.engine.PresetResolver
import java.util.Calendar

class MonitorService : Service() {

    companion object

    @Volatile private var activePresetId: String? = null

    @Volatile private var activeResolution: PresetResolver.Resolution? = null

    @Volatile private var activeBlock: ActiveBlock? = null

    private val lastInsideAtMs = mutableMapOf<String, Long>()

    private lateinit var locationTracker: LocationTracker

    private var lastWatchSig: String? = null

    private var postPopupEventFloorMs: Long = 0L

    private var lastConfigSignature: String? = null

    private var lastLocationStatusText: String? = null
    private var lastActiveReasonText: String? = null

    private lateinit var prefs: AppPreferences
    private lateinit var logger: DiagnosticsLogger

    private lateinit var notifier: MonitorNotifier

    private val switchDetector = AppSwitchDetector()
    private val reopenDetector = ReopenDetector()

    private val sessionBehavior = SessionBehavior()

    @Volatile private var allPresets: List<Preset> = emptyList()
    @Volatile private var globals: MonitoringGlobals = MonitoringGlobals()

    private suspend fun evaluatePresets(now: Long, source: String, manualBlockCheck: Boolean = false) {
        val cal = Calendar.getInstance().apply { timeInMillis = now }
        // DAY_OF_WEEK runs 1 (Sunday) to 7, so dow is 0..6 with bit 0 for Sunday; the previous day
        // wraps, so Sunday (0) gives 6. A time of 14:30 becomes minute 870.
        val dow = cal.get(Calendar.DAY_OF_WEEK) - 1
        // lastInsideAtMs is passed as a copy, so the resolver sees the timestamps from before this
        // pass updates them.
        val ctx = PresetResolver.Context(
            now,
            cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE),
            1 shl dow,
            1 shl ((dow + 6) % 7),
            activePresetId,
            learningWeekActive(now),
            lastInsideAtMs.toMap()
        )
        // This records only the presets whose location the resolver actually checked, in the order
        // it checked them.
        val checks = LinkedHashMap<String, PresetResolver.LocationCheck>()
        val resolution = PresetResolver.resolve(allPresets, ctx) { preset ->
            locationTracker.check(preset, now).also { checks[preset.id] = it }
        }
        // UNKNOWN leaves the last inside time untouched; only a definite OUTSIDE clears it.
        for ((id, check) in checks) {
            if (check.status == PresetResolver.LocationStatus.INSIDE) {
                lastInsideAtMs[id] = now
            }
            if (check.status == PresetResolver.LocationStatus.OUTSIDE) {
                lastInsideAtMs.remove(id)
            }
        }
        updateLocationStatusText(resolution)

        // These are captured before the switch below. previousId is kept apart so the log can
        // still name an id when previous is null.
        val previous = getActivePreset()
        val previousId = activePresetId
        val newPreset = resolution.preset
        activeResolution = resolution

        // This also holds when both are null, so staying without a preset is not a transition.
        if (newPreset?.id == previousId) {
            // Same preset stays active; only refresh the stored reason if it changed.
            if (resolution.humanReason != lastActiveReasonText && newPreset != null) {
                lastActiveReasonText = resolution.humanReason
                prefs.setActivePreset(newPreset.id, newPreset.name, resolution.humanReason)
            }
            logger.verbose(
                "PRESET_EVAL source=$source keep=${newPreset?.name ?: "none"} " +
                    resolution.evaluations.joinToString(" | ") { it.describe() }
            )
            if (manualBlockCheck) {
                logger.decision(
                    "LOCATION_RECHECK_RESULT",
                    mapOf(
                        "changed" to false,
                        "preset" to newPreset?.name,
                        "blockKept" to (activeBlock != null)
                    )
                )
            }
            return
        }

        activePresetId = newPreset?.id
        lastActiveReasonText = resolution.humanReason
        locationTracker.setActivePresetGeofence(newPreset)
        if (newPreset != null) {
            prefs.setActivePreset(newPreset.id, newPreset.name, resolution.humanReason)
        } else {
            prefs.clearActivePreset()
        }

        // A transition is "proven" unless it may stem from a stale or unknown location reading.
        val check = previous?.let { checks[it.id] }
        // A transition is unproven if it depends on stale location data, or if the old location
        // preset's check came back UNKNOWN. The exception is when that preset needed both time and
        // location and its schedule no longer matches. A previous preset that was never checked
        // gives a null check, which counts as proven.
        val provenTransition = !resolution.dependsOnStaleLocation && (
            previous == null ||
                !previous.locationEnabled ||
                check?.status != PresetResolver.LocationStatus.UNKNOWN ||
                (previous.scheduleEnabled && previous.requireBothTimeAndLocation &&
                    !PresetSchedule.matches(previous, ctx.minuteOfDay, ctx.dayBit, ctx.previousDayBit))
            )

        logger.decision(
            "PRESET_TRANSITION",
            mapOf(
                "source" to source,
                "from" to (previous?.let { "${it.name}[${it.id}]" } ?: previousId ?: "none"),
                "to" to (newPreset?.let { "${it.name}[${it.id}]" } ?: "none"),
                "reason" to resolution.reason,
                "why" to resolution.humanReason,
                "proven" to provenTransition,
                "learningWeek" to ctx.learningWeekActive
            )
        )
        for (evaluation in resolution.evaluations) {
            logger.log("PRESET_EVAL ${evaluation.describe()}")
        }
        newPreset?.let {
            logger.log("CONFIG ${MonitoringConfig.from(it, globals).signature()}")
        }

        // The detectors and session state restart with the new preset, so its thresholds never act
        // on events gathered under the old one.
        lastConfigSignature = null
        reopenDetector.clear()
        switchDetector.clear()
        // maxOf keeps this floor from ever moving backwards.
        postPopupEventFloorMs = maxOf(postPopupEventFloorMs, now)
        sessionBehavior.resetAll(now)
        resetToastState()
        lastWatchSig = null

        val block = activeBlock
        // Learning blocks are never dismissed on a preset change.
        if (block != null && !block.learning) {
            // The age is in milliseconds, and ageSeconds truncates it, so 29_999 ms is logged as
            // 29.
            val age = now - block.startedAtMs
            // Only dismiss after the block has lasted 30 s, unless a manual recheck asked for it.
            val dismiss = globals.dismissBlockOnPresetChange && provenTransition &&
                (manualBlockCheck || age >= 30_000L)
            logger.decision(
                "BLOCK_PRESET_CHANGE",
                mapOf(
                    "blockId" to block.blockId,
                    "dismiss" to dismiss,
                    "dismissSetting" to globals.dismissBlockOnPresetChange,
                    "proven" to provenTransition,
                    "ageSeconds" to age / 1000,
                    "note" to "block keeps its own duration; the new preset applies to detection only"
                )
            )
            if (dismiss) {
                dismissActiveBlock("preset-changed", now)
            }
        } else if (manualBlockCheck) {
            logger.decision(
                "LOCATION_RECHECK_RESULT",
                mapOf(
                    "changed" to true,
                    "blockActive" to (block != null)
                )
            )
        }
        notifier.update(currentNotificationText(now))
    }

    private suspend fun updateLocationStatusText(resolution: PresetResolver.Resolution) {
        // Prefer the active preset's location evaluation, then any evaluation with a location.
        val locationEval = resolution.evaluations.firstOrNull {
            it.preset.id == resolution.preset?.id && it.location != null
        } ?: resolution.evaluations.firstOrNull { it.location != null }
            ?: run {
                // The empty string is written only once, when the status text is first cleared.
                if (lastLocationStatusText != null) {
                    lastLocationStatusText = null
                    prefs.setLocationPresetStatus("")
                }
                return
            }
        // Both searches require a non-null location, so this cannot be null.
        val loc = locationEval.location!!
        val p = locationEval.preset
        val text = when (loc.status) {
            // Distances are truncated, so 149.9 m is shown as 149 m.
            PresetResolver.LocationStatus.INSIDE ->
                "${p.name}: inside (${loc.distanceMeters.toInt()} m / ${p.locationRadiusMeters.toInt()} m) \u2713"
            PresetResolver.LocationStatus.OUTSIDE ->
                "${p.name}: ${loc.distanceMeters.toInt()} m away \u2014 needs \u2264 ${p.locationRadiusMeters.toInt()} m"
            PresetResolver.LocationStatus.UNKNOWN ->
                "${p.name}: location unavailable (${loc.detail})" +
                    (if (locationEval.viaGrace) " \u2014 kept for now" else "")
        }
        // Preferences are written only when the text changes.
        if (text != lastLocationStatusText) {
            lastLocationStatusText = text
            prefs.setLocationPresetStatus(text)
        }
    }
}
