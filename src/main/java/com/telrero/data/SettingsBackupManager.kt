/*
 * Converts the app's settings and every stored preset to one pretty-printed JSON string, and
 * applies such a string back to the preferences and the preset table. export reads a single
 * snapshot of the preset list from the database and writes it next to the preferences snapshot and
 * a schema version. import rejects files whose schema version is newer than this build's, hands
 * the preferences object to AppPreferences, then upserts each usable preset. presetToJson and
 * jsonToPreset must use the same key names, because a key that one writes and the other never
 * reads is lost on a round-trip.
 */
package com.telrero.data

import android.content.Context
import com.telrero.BuildConfig
import com.telrero.data.db.AppDatabase
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/**
 * Settings backup. Serializes the full [AppPreferences] snapshot plus
 * every [Preset] row to one JSON string, and restores it.
 */
object SettingsBackupManager {

    /** Highest schema version this build knows how to read.
     *  Imports above it are rejected; older versions still load. */
    private const val SCHEMA_VERSION = 2

    /**
     * presetsImported counts only the rows passed to upsert. settingsImported is the number of
     * top-level keys in the file's preferences object, whether or not importPreferencesSnapshot
     * used them.
     */
    data class ImportResult(val presetsImported: Int, val settingsImported: Int)

    /**
     * import throws this before it writes anything, so a rejected file leaves both the preferences
     * and the presets untouched.
     */
    class UnsupportedSchemaException(val fileSchemaVersion: Int) : Exception(
        "This backup (schema v$fileSchemaVersion) is newer than this app version supports (v$SCHEMA_VERSION). Update the app first."
    )

    /**
     * Suspends while reading the presets. The result is indented by two spaces per level, so the
     * backup can be read by eye, and import parses it back as it is.
     */
    suspend fun export(context: Context, prefs: AppPreferences): String {
        val dao = AppDatabase.getInstance(context).presetDao()
        /**
         * getAllPresets returns a Flow. first() takes its current list and stops collecting;
         * collecting it directly would keep waiting for further emissions.
         */
        val presets = dao.getAllPresets().first()
        val root = JSONObject().apply {
            put("schemaVersion", SCHEMA_VERSION)
            put("exportedAtMs", System.currentTimeMillis())
            put("appVersionName", BuildConfig.VERSION_NAME)
            put("preferences", prefs.exportPreferencesSnapshot())
            put("presets", JSONArray(presets.map { presetToJson(it) }))
        }
        return root.toString(2)
    }

    /**
     * Malformed JSON makes the JSONObject constructor throw before any write. Preferences are
     * applied before the preset loop, so an exception thrown while upserting presets leaves the
     * new preferences already saved.
     */
    suspend fun import(context: Context, prefs: AppPreferences, json: String): ImportResult {
        val root = JSONObject(json)
        // A file with no schemaVersion reads as 0. It is treated as older than v2, so its
        // reopenCount values are shifted in jsonToPreset.
        val schemaVersion = root.optInt("schemaVersion", 0)
        // For example, a file with schemaVersion 3 against SCHEMA_VERSION 2 throws
        // UnsupportedSchemaException(3). Versions 0 through 2 continue.
        if (schemaVersion > SCHEMA_VERSION) throw UnsupportedSchemaException(schemaVersion)
        // Older schema versions fall back to per-key defaults wherever
        // a field is missing.
        val settingsObj = root.optJSONObject("preferences") ?: JSONObject()
        // When the preferences key is missing, an empty object is passed here and settingsImported
        // becomes 0.
        prefs.importPreferencesSnapshot(settingsObj)

        val dao = AppDatabase.getInstance(context).presetDao()
        // A missing presets key gives an empty array, so the loop does not run and presetsImported
        // is 0.
        val presetsArr = root.optJSONArray("presets") ?: JSONArray()
        var importedPresets = 0
        for (i in 0 until presetsArr.length()) {
            // Entries that are not objects are skipped without counting.
            val p = presetsArr.optJSONObject(i) ?: continue
            // When jsonToPreset returns null, the continue inside the argument skips both the
            // upsert and the counter increment. Rows keep the id stored in the backup, so
            // importing the same file twice targets the same ids.
            dao.upsert(jsonToPreset(p, schemaVersion) ?: continue)
            importedPresets++
        }
        // Example: a file with 5 preference keys and 3 preset entries, one of them lacking an id,
        // returns ImportResult(2, 5).
        return ImportResult(importedPresets, settingsObj.length())
    }

    internal fun presetToJson(p: Preset): JSONObject = JSONObject().apply {
        put("id", p.id)
        put("name", p.name)
        put("priority", p.priority)
        put("isDefault", p.isDefault)
        // The enum is stored by its name, and jsonToPreset parses it back with valueOf.
        put("mode", p.mode.name)
        put("switchThreshold", p.switchThreshold)
        put("switchWindowMinutes", p.switchWindowMinutes)
        put("minAppDwellSeconds", p.minAppDwellSeconds)
        put("reopenCount", p.reopenCount)
        put("reopenWindowSeconds", p.reopenWindowSeconds)
        put("cooldownSeconds", p.cooldownSeconds)
        put("escalationEnabled", p.escalationEnabled)
        put("escalationMultiplier", p.escalationMultiplier.toDouble())
        put("escalationMaxSeconds", p.escalationMaxSeconds)
        put("sessionThresholdMinutes", p.sessionThresholdMinutes)
        put("maxScreenOnMinutesDaily", p.maxScreenOnMinutesDaily)
        put("riskThreshold", p.riskThreshold.toDouble())
        put("scrollEnabled", p.scrollEnabled)
        put("scrollDirectionFilter", p.scrollDirectionFilter)
        put("scrollScoreWeight", p.scrollScoreWeight.toDouble())
        put("scrollHardTriggerEventsPerMin", p.scrollHardTriggerEventsPerMin)
        put("unlockBurstEnabled", p.unlockBurstEnabled)
        put("unlockBurstThreshold", p.unlockBurstThreshold)
        put("unlockBurstWindowSeconds", p.unlockBurstWindowSeconds)
        put("maxScreenOnStreakMinutes", p.maxScreenOnStreakMinutes)
        put("showUrgentCall", p.showUrgentCall)
        put("showUrgentCallReset", p.showUrgentCallReset)
        put("emergencyUnlockEnabled", p.emergencyUnlockEnabled)
        put("scheduleEnabled", p.scheduleEnabled)
        put("scheduleHour", p.scheduleHour)
        put("scheduleMinute", p.scheduleMinute)
        put("scheduleDaysMask", p.scheduleDaysMask)
        put("locationEnabled", p.locationEnabled)
        put("locationLatitude", p.locationLatitude)
        put("locationLongitude", p.locationLongitude)
        put("locationRadiusMeters", p.locationRadiusMeters.toDouble())
        put("locationAltitudeEnabled", p.locationAltitudeEnabled)
        put("locationAltitudeMeters", p.locationAltitudeMeters)
        put("locationAltitudeMarginMeters", p.locationAltitudeMarginMeters.toDouble())
        put("requireBothTimeAndLocation", p.requireBothTimeAndLocation)
        put("isEnabled", p.isEnabled)
        // The baseline and learning-start values are stored as strings, not as nested JSON
        // objects. They are restored as plain strings.
        put("baselineJson", p.baselineJson)
        put("baselineAtMs", p.baselineAtMs)
        put("learningStartJson", p.learningStartJson)
        // Per-group disable flags are persisted so a backup
        // round-trip does not re-enable a disabled group.
        put("disableAppSwitch", p.disableAppSwitch)
        put("disableReopen", p.disableReopen)
        put("disableSession", p.disableSession)
        put("disableScroll", p.disableScroll)
        put("disableDaily", p.disableDaily)
        put("disableStreak", p.disableStreak)
        put("disableUnlock", p.disableUnlock)
        put("disableCombined", p.disableCombined)
        put("allowListModeEnabled", p.allowListModeEnabled)
        // The allow-list packages are kept as one string, in whatever format the Preset field
        // uses.
        put("allowListPackages", p.allowListPackages)
        put("scheduleStartMin", p.scheduleStartMin)
        put("scheduleEndMin", p.scheduleEndMin)
        put("durationMode", p.durationMode)
        put("relapseWindowMinutes", p.relapseWindowMinutes)
        put("calmResetMinutes", p.calmResetMinutes)
        put("hopEnabled", p.hopEnabled)
        put("hopDistinctApps", p.hopDistinctApps)
        put("hopWindowSeconds", p.hopWindowSeconds)
        put("disableHop", p.disableHop)
        put("scrollWindowMinutes", p.scrollWindowMinutes)
        put("keepCountersAfterPopup", p.keepCountersAfterPopup)
        put("allowedDuringBlock", p.allowedDuringBlock)
        put("tasksMode", p.tasksMode)
        put("learningAnchorAtMs", p.learningAnchorAtMs)
        // The original creation time is written so that an import keeps it. Only a missing key
        // falls back to the time of import.
        put("createdAt", p.createdAt)
    }

    /**
     * Returns null only when the id is missing or blank. Every other field is read with an opt
     * call and a default, so a key that is missing or of the wrong type falls back instead of
     * failing the import.
     */
    private fun jsonToPreset(j: JSONObject, schemaVersion: Int): Preset? {
        val id = j.optString("id").takeIf { it.isNotBlank() } ?: return null
        // An unknown mode name makes valueOf throw IllegalArgumentException. runCatching catches
        // it and the preset loads as NORMAL.
        val mode = runCatching { AppMode.valueOf(j.optString("mode", AppMode.NORMAL.name)) }
            .getOrDefault(AppMode.NORMAL)
        // name falls back to the id. For reopenCount with a schema below 2, a stored 3 becomes 2
        // and a stored 1 becomes 0, then is raised to 1. A missing key gives the default 2 and
        // then 1. For durationMode, a preset without that key but with escalationEnabled true gets
        // "ADAPTIVE", otherwise "FIXED". A key that is present is kept as it stands.
        return Preset(
            id = id,
            name = j.optString("name", id),
            priority = j.optInt("priority", 0),
            isDefault = j.optBoolean("isDefault", false),
            mode = mode,
            switchThreshold = j.optInt("switchThreshold", 10),
            switchWindowMinutes = j.optInt("switchWindowMinutes", 5),
            minAppDwellSeconds = j.optInt("minAppDwellSeconds", 3),
            reopenCount = j.optInt("reopenCount", 2).let { ro ->
                // Backups older than schema v2 are shifted down by one
                // (never below 1).
                if (schemaVersion < 2) (ro - 1).coerceAtLeast(1) else ro
            },
            reopenWindowSeconds = j.optInt("reopenWindowSeconds", 120),
            cooldownSeconds = j.optInt("cooldownSeconds", 60),
            escalationEnabled = j.optBoolean("escalationEnabled", false),
            escalationMultiplier = j.optDouble("escalationMultiplier", 2.0).toFloat(),
            escalationMaxSeconds = j.optInt("escalationMaxSeconds", 0),
            sessionThresholdMinutes = j.optInt("sessionThresholdMinutes", 10),
            maxScreenOnMinutesDaily = j.optInt("maxScreenOnMinutesDaily", 0),
            riskThreshold = j.optDouble("riskThreshold", 0.7).toFloat(),
            scrollEnabled = j.optBoolean("scrollEnabled", false),
            scrollDirectionFilter = j.optString("scrollDirectionFilter", "VERTICAL_ONLY"),
            scrollScoreWeight = j.optDouble("scrollScoreWeight", 0.2).toFloat(),
            scrollHardTriggerEventsPerMin = j.optInt("scrollHardTriggerEventsPerMin", 120),
            unlockBurstEnabled = j.optBoolean("unlockBurstEnabled", false),
            unlockBurstThreshold = j.optInt("unlockBurstThreshold", 3),
            unlockBurstWindowSeconds = j.optInt("unlockBurstWindowSeconds", 60),
            maxScreenOnStreakMinutes = j.optInt("maxScreenOnStreakMinutes", 0),
            showUrgentCall = j.optBoolean("showUrgentCall", true),
            showUrgentCallReset = j.optBoolean("showUrgentCallReset", false),
            emergencyUnlockEnabled = j.optBoolean("emergencyUnlockEnabled", false),
            scheduleEnabled = j.optBoolean("scheduleEnabled", false),
            scheduleHour = j.optInt("scheduleHour", -1),
            scheduleMinute = j.optInt("scheduleMinute", 0),
            scheduleDaysMask = j.optInt("scheduleDaysMask", 0b1111111),
            locationEnabled = j.optBoolean("locationEnabled", false),
            locationLatitude = j.optDouble("locationLatitude", 0.0),
            locationLongitude = j.optDouble("locationLongitude", 0.0),
            locationRadiusMeters = j.optDouble("locationRadiusMeters", 900.0).toFloat(),
            locationAltitudeEnabled = j.optBoolean("locationAltitudeEnabled", false),
            locationAltitudeMeters = j.optDouble("locationAltitudeMeters", 0.0),
            locationAltitudeMarginMeters = j.optDouble("locationAltitudeMarginMeters", 9.0).toFloat(),
            requireBothTimeAndLocation = j.optBoolean("requireBothTimeAndLocation", false),
            isEnabled = j.optBoolean("isEnabled", true),
            baselineJson = j.optString("baselineJson", ""),
            baselineAtMs = j.optLong("baselineAtMs", 0L),
            learningStartJson = j.optString("learningStartJson", ""),
            // A missing disable flag means the group is not disabled.
            disableAppSwitch = j.optBoolean("disableAppSwitch", false),
            disableReopen = j.optBoolean("disableReopen", false),
            disableSession = j.optBoolean("disableSession", false),
            disableScroll = j.optBoolean("disableScroll", false),
            disableDaily = j.optBoolean("disableDaily", false),
            disableStreak = j.optBoolean("disableStreak", false),
            disableUnlock = j.optBoolean("disableUnlock", false),
            disableCombined = j.optBoolean("disableCombined", false),
            allowListModeEnabled = j.optBoolean("allowListModeEnabled", false),
            allowListPackages = j.optString("allowListPackages", ""),
            scheduleStartMin = j.optInt("scheduleStartMin", -1),
            scheduleEndMin = j.optInt("scheduleEndMin", -1),
            // Backups without durationMode derive it from escalationEnabled.
            durationMode = j.optString(
                "durationMode",
                if (j.optBoolean("escalationEnabled", false)) "ADAPTIVE" else "FIXED",
            ),
            relapseWindowMinutes = j.optInt("relapseWindowMinutes", 10),
            calmResetMinutes = j.optInt("calmResetMinutes", 30),
            hopEnabled = j.optBoolean("hopEnabled", true),
            hopDistinctApps = j.optInt("hopDistinctApps", 5),
            hopWindowSeconds = j.optInt("hopWindowSeconds", 180),
            disableHop = j.optBoolean("disableHop", false),
            scrollWindowMinutes = j.optInt("scrollWindowMinutes", 5),
            keepCountersAfterPopup = j.optBoolean("keepCountersAfterPopup", false),
            allowedDuringBlock = j.optString("allowedDuringBlock", ""),
            tasksMode = j.optString("tasksMode", "SHOW"),
            learningAnchorAtMs = j.optLong("learningAnchorAtMs", 0L),
            createdAt = j.optLong("createdAt", System.currentTimeMillis()),
        )
    }
}
