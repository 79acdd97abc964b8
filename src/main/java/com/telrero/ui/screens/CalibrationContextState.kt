/*
 * Holds Compose-observable form state for context rules: four built-in profiles, any custom ones
 * the user adds, a daily goal in minutes and a taper flag. loadExisting reads stored presets once
 * and copies their values onto profiles with matching IDs, appending stored custom rules in
 * creation order; the default preset is read separately into general. addCustom and remove edit
 * the list, and remove also records the ID. isValid holds only while every profile passes its own
 * check, so one unnamed enabled rule blocks the whole form.
 */
package com.telrero.ui.screens

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.telrero.data.PresetFactory
import com.telrero.data.PresetSchedule
import com.telrero.data.db.AppDatabase

// State holder for the editable context rules list
class CalibrationContextState {
    // Home and Work need a captured location; neither starts enabled.
    val home = CalibrationProfileState(
        id = PresetFactory.HOME_PRESET_ID, name = "Home evenings",
        description = "At home during the selected hours",
        needsLocation = true, startHour = 18, endHour = 22, daysMask = 127
    )
    /**
     * Work and Outside share the same hours and mask and differ only in whether a captured
     * location is required.
     */
    val work = CalibrationProfileState(
        id = PresetFactory.WORK_PRESET_ID, name = "Work",
        description = "At work during the selected hours",
        needsLocation = true, startHour = 9, endHour = 17, daysMask = WEEKDAYS_MASK
    )

    // Time-only fallback rule; starts disabled.
    val outside = CalibrationProfileState(
        id = PresetFactory.OUTSIDE_PRESET_ID, name = "Outside",
        description = "Fallback away from Home and Work during these hours",
        needsLocation = false, startHour = 9, endHour = 17, daysMask = WEEKDAYS_MASK
    )

    // Catch-all time rule, the only built-in that starts enabled.
    val general = CalibrationProfileState(
        id = PresetFactory.CALIBRATION_DEFAULT_PRESET_ID, name = "General",
        description = "Applies outside Home, Work and Outside — e.g. all night",
        needsLocation = false, startHour = 22, endHour = 7, daysMask = 127,
        initiallyEnabled = true
    )

    // The built-in rules followed by any custom ones.
    val profiles = mutableStateListOf(home, work, outside, general)
    /**
     * Keeps the ID of each profile passed to remove, built-in or custom, after it has left
     * profiles.
     */
    val removedIds = mutableListOf<String>()

    /**
     * Defaults are 120 minutes and taper on; loadExisting leaves both unchanged.
     */
    var goalMinutes by mutableIntStateOf(120)
    var wantAdaptiveTaper by mutableStateOf(true)

    val isValid: Boolean
        get() = profiles.all { it.isValid }

    /**
     * The ID is the custom prefix plus the current time in milliseconds, which is how loadExisting
     * later recognises it. Custom rules start enabled with a blank name, so isValid is false until
     * the user names it.
     */
    fun addCustom() {
        profiles.add(
            CalibrationProfileState(
                id = "${PresetFactory.CUSTOM_CONTEXT_PREFIX}${System.currentTimeMillis()}",
                name = "", description = CUSTOM_DESCRIPTION,
                needsLocation = false, startHour = 9, endHour = 17, daysMask = 127,
                custom = true
            )
        )
    }

    fun remove(profile: CalibrationProfileState) {
        // CalibrationProfileState does not override equals, so this removes that exact instance.
        profiles.remove(profile)
        removedIds.add(profile.id)
    }

    // Seeds form state from rows already stored, once per instance.
    private var loaded = false
    /**
     * The flag is set before any database call, so a later call returns early even if this one
     * failed or was cancelled partway.
     */
    suspend fun loadExisting(context: Context) {
        if (loaded) return
        loaded = true
        val dao = AppDatabase.getInstance(context).presetDao()
        // Oldest rows first, so custom rules keep their creation order.
        dao.getAllOnce()
            .filter { PresetFactory.isCalibrationContextPreset(it.id) && it.id != PresetFactory.CALIBRATION_DEFAULT_PRESET_ID }
            .sortedBy { it.createdAt }
            .forEach { existing ->
                val profile = profiles.find { it.id == existing.id }
                    ?: if (existing.id.startsWith(PresetFactory.CUSTOM_CONTEXT_PREFIX)) {
                        // A stored custom rule gets placeholder hours 9–17 and mask 127 here; the
                        // schedule step below overwrites them when the stored range is valid.
                        CalibrationProfileState(
                            id = existing.id, name = existing.name,
                            description = CUSTOM_DESCRIPTION,
                            needsLocation = existing.locationEnabled,
                            startHour = 9, endHour = 17, daysMask = 127,
                            custom = true
                        ).also { profiles.add(it) }
                    } else null
                // Rows that match no profile and lack the custom prefix are skipped.
                profile ?: return@forEach
                profile.name = existing.name
                profile.enabled = existing.isEnabled
                // Stored minutes are divided down to whole hours, so 570 becomes 9 and an end of
                // 1440 becomes 24, then is clamped to 23. Without a valid enabled schedule, the
                // defaults stay.
                if (existing.scheduleEnabled && PresetSchedule.hasValidRange(existing)) {
                    profile.startHour = PresetSchedule.startMinute(existing) / 60
                    profile.endHour = (PresetSchedule.endMinute(existing) / 60).coerceIn(0, 23)
                    profile.daysMask = existing.scheduleDaysMask
                }
                // Location is only ever switched on here. Home and Work without a stored location
                // keep needsLocation true with nothing captured, so they fail isValid once
                // enabled.
                if (existing.locationEnabled) {
                    profile.needsLocation = true
                    profile.latitude = existing.locationLatitude
                    profile.longitude = existing.locationLongitude
                    profile.radiusMeters = existing.locationRadiusMeters
                    profile.locationCaptured = true
                }
            }
        // The default rule is skipped above and read separately into `general`.
        dao.getById(PresetFactory.CALIBRATION_DEFAULT_PRESET_ID)?.let { existing ->
            general.enabled = existing.isEnabled
            // This uses the same hour conversion as above; the stored name and location are not
            // read for general.
            if (existing.scheduleEnabled && PresetSchedule.hasValidRange(existing)) {
                general.startHour = PresetSchedule.startMinute(existing) / 60
                general.endHour = (PresetSchedule.endMinute(existing) / 60).coerceIn(0, 23)
                general.daysMask = existing.scheduleDaysMask
            }
        }
    }
}
