/*
 * Keeps a current device location and, when asked, a barometric altitude, and answers whether a
 * preset's location area contains the device. update switches network updates and the pressure
 * sensor on or off. Fixes from the listener and from one-shot requests all pass through accept,
 * which keeps the better fix, calibrates the barometer from precise GPS altitude and calls
 * onFreshFix on a geofence exit or at most every 15 s. check reads the stored fix and barometer
 * values to return INSIDE, OUTSIDE or UNKNOWN, and asks for a new fix when the data is missing,
 * stale or too coarse. Fields are volatile because the sensor and location callbacks write them
 * while check runs on the caller's thread.
 */
package com.telrero.service

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import com.telrero.data.ConfigDefaults
import com.telrero.data.DiagnosticsLogger
import com.telrero.data.Preset
import com.telrero.engine.PresetResolver
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class LocationTracker(
    private val context: Context,
    private val logger: DiagnosticsLogger,
    private val onFreshFix: (reason: String) -> Unit,
) {
    private val locationManager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Volatile var lastLocation: Location? = null
        private set
    private var listener: LocationListener? = null
    @Volatile var listening = false
        private set

    /**
     * Area of the active preset; accept reports a geofence exit only while activeRadius is above
     * zero.
     */
    @Volatile private var activeLat: Double = 0.0
    @Volatile private var activeLon: Double = 0.0
    @Volatile private var activeRadius: Float = 0f

    @Volatile private var lastOneShotMs: Long = 0L
    @Volatile private var lastGeofenceExitMs: Long = 0L

    /**
     * Latest pressure in hPa; accept needs it to compute barometerOffsetM.
     */
    @Volatile private var pressureHpa: Float? = null
    /**
     * Metres added to the standard-atmosphere altitude so that it matches a precise GPS altitude;
     * stays null until such a fix arrives while pressure is known.
     */
    @Volatile private var barometerOffsetM: Double? = null
    @Volatile private var barometerAltitudeM: Double? = null
    @Volatile private var barometerAtMs: Long = 0L
    private var pressureListener: SensorEventListener? = null
    private var sensorManager: SensorManager? = null

    /**
     * Synchronized so that two concurrent calls cannot both see listening false and register two
     * listeners, or both start the barometer.
     */
    @Synchronized
    fun update(locationNeeded: Boolean, altitudeNeeded: Boolean, reasonIfNot: String) {
        if (locationNeeded && !listening) start() else if (!locationNeeded && listening) stop(reasonIfNot)
        if (altitudeNeeded && pressureListener == null) startBarometer()
        else if (!altitudeNeeded && pressureListener != null) stopBarometer()
    }

    fun hasPermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED ||
        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Below API 29 background location has no separate permission, so the check passes.
     */
    fun hasBackgroundPermission(): Boolean =
        Build.VERSION.SDK_INT < 29 ||
            context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Passing null or a preset with location turned off sets the radius to 0, which turns off exit
     * detection; the old coordinates are kept but unused.
     */
    fun setActivePresetGeofence(preset: Preset?) {
        if (preset != null && preset.locationEnabled) {
            activeLat = preset.locationLatitude
            activeLon = preset.locationLongitude
            activeRadius = preset.locationRadiusMeters
        } else {
            activeRadius = 0f
        }
    }

    @SuppressLint("MissingPermission")
    private fun start() {
        if (!hasPermission()) {
            logger.log("LOCATION permission not granted – location presets cannot match")
            return
        }
        try {
            val now = System.currentTimeMillis()
            // Seeds from a cached fix, trying network and then GPS, and takes the seed only if it
            // is newer than the stored fix, so check can answer before the first update arrives.
            val seed = acceptable(now, locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER))
                ?: acceptable(now, locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER))
            if (seed != null && (lastLocation == null || seed.time > (lastLocation?.time ?: 0))) {
                lastLocation = seed
            }
            val l = LocationListener { loc -> accept(loc, "listener") }
            listener = l
            // Continuous updates come only from the network provider, at most every 60 s with no
            // minimum distance; GPS is used only by one-shot requests.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    NETWORK_INTERVAL_MS,
                    0f,
                    l,
                    Looper.getMainLooper(),
                )
            }
            // Set even when the network provider is disabled, so check and the one-shot requests
            // still run while tracking is on.
            listening = true
            logger.log(
                "LOCATION tracking started provider=network interval=${NETWORK_INTERVAL_MS / 1000}s seed=${seed != null} background=${hasBackgroundPermission()}",
            )
            requestFreshFix("tracking-start")
        } catch (_: SecurityException) {
            logger.log("LOCATION start failed SecurityException")
        } catch (e: Exception) {
            logger.log("LOCATION start failed ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    /**
     * A cached fix is rejected if it is more than 60 s old or reports accuracy worse than 200 m; a
     * fix without accuracy passes the accuracy test.
     */
    private fun acceptable(now: Long, loc: Location?): Location? {
        loc ?: return null
        if (now - loc.time > SEED_MAX_AGE_MS) return null
        if (loc.hasAccuracy() && loc.accuracy > SEED_MAX_ACCURACY_M) return null
        return loc
    }

    private fun stop(reason: String) {
        try {
            listener?.let { locationManager.removeUpdates(it) }
        } catch (_: Exception) {
        }
        listener = null
        listening = false
        logger.log("LOCATION tracking stopped reason=$reason")
    }

    fun shutdown() {
        stop("service-destroyed")
        stopBarometer()
    }

    @SuppressLint("MissingPermission")
    fun requestFreshFix(why: String, force: Boolean = false) {
        if (!hasPermission()) return
        // getCurrentLocation needs API 30, so older devices rely on the continuous network updates
        // alone.
        if (Build.VERSION.SDK_INT < 30) return
        val now = System.currentTimeMillis()
        if (!force && now - lastOneShotMs < ONE_SHOT_COOLDOWN_MS) return
        // The timestamp is set before the request is made, so a request that fails still starts
        // the 60 s cooldown.
        lastOneShotMs = now
        try {
            val executor = context.mainExecutor
            // Both enabled providers are queried, so one request can bring up to two fixes, and
            // each one goes through accept.
            listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER).forEach { provider ->
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.getCurrentLocation(provider, null, executor) { loc ->
                        if (loc != null) accept(loc, "one-shot:$provider")
                    }
                }
            }
            logger.log("LOCATION one-shot requested why=$why")
        } catch (_: SecurityException) {
        } catch (e: Exception) {
            logger.log("LOCATION one-shot failed ${e.javaClass.simpleName}")
        }
    }

    private fun accept(loc: Location, source: String) {
        val prev = lastLocation
        // A new fix replaces the stored one if its accuracy is within 120 % of the old value or it
        // is more than 3 minutes newer. Example: with a previous accuracy of 50 m, a 58 m fix is
        // kept (limit 60 m), while a 65 m fix is dropped unless it is over 180 s newer.
        val better =
            prev == null || loc.accuracy <= prev.accuracy * 1.2f || loc.time - prev.time > 180_000L
        if (!better) return
        lastLocation = loc

        // Only GPS fixes with a vertical accuracy of 30 m or better calibrate the barometer; the
        // new offset takes effect at the next sensor reading.
        if (loc.hasAltitude() && loc.provider == LocationManager.GPS_PROVIDER &&
            loc.hasVerticalAccuracy() && loc.verticalAccuracyMeters <= 30f
        ) {
            pressureHpa?.let { hpa ->
                barometerOffsetM = loc.altitude - SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, hpa).toDouble()
            }
        }
        logger.verbose("LOCATION fix source=$source provider=${loc.provider} acc=${loc.accuracy.toInt()}m")

        val now = System.currentTimeMillis()
        val radius = activeRadius
        // An exit is reported only when the fix is at least as precise as the radius, so a coarse
        // fix near the edge cannot cause a false exit.
        val exited =
            radius > 0f && loc.accuracy <= radius &&
                distanceMeters(loc.latitude, loc.longitude, activeLat, activeLon) > radius
        if (exited) logger.log("LOCATION_GEOFENCE_EXIT radius=${radius.toInt()}m acc=${loc.accuracy.toInt()}m — preset re-evaluation")
        // An exit calls back at once; any other fix calls back only if 15 s have passed since the
        // last callback. Example: fixes at 0 s, 5 s and 20 s call back at 0 s and 20 s, and skip
        // the one at 5 s.
        if (exited || now - lastGeofenceExitMs >= GEOFENCE_EXIT_DEBOUNCE_MS) {
            lastGeofenceExitMs = now
            onFreshFix(if (exited) "geofence-exit" else "location-fix")
        }
    }

    /**
     * Checks run in this order: permission, fix present, freshness, accuracy against the radius,
     * horizontal distance and then altitude, and the first failing one decides the result. Every
     * UNKNOWN result after the permission check also asks for a new fix while tracking is on,
     * subject to the cooldown.
     */
    fun check(preset: Preset, nowMs: Long = System.currentTimeMillis()): PresetResolver.LocationCheck {
        if (!hasPermission()) return PresetResolver.LocationCheck(PresetResolver.LocationStatus.UNKNOWN, detail = "no permission")
        val loc = lastLocation
            ?: run {
                if (listening) requestFreshFix("no-fix:${preset.name}")
                return PresetResolver.LocationCheck(PresetResolver.LocationStatus.UNKNOWN, detail = "no fix yet")
            }
        // Clamped at zero so that a fix stamped slightly in the future does not give a negative
        // age.
        val ageMs = (nowMs - loc.time).coerceAtLeast(0)
        if (ageMs > ConfigDefaults.FRESH_LOCATION_FOR_DECISION_MS) {
            if (listening) requestFreshFix("stale:${preset.name}")
            return PresetResolver.LocationCheck(PresetResolver.LocationStatus.UNKNOWN, 0f, ageMs, loc.accuracy, "stale")
        }
        if (loc.hasAccuracy() && loc.accuracy > preset.locationRadiusMeters) {
            if (listening) requestFreshFix("coarse:${preset.name}")
            return PresetResolver.LocationCheck(PresetResolver.LocationStatus.UNKNOWN, 0f, ageMs, loc.accuracy, "coarser than radius")
        }
        val dist = distanceMeters(loc.latitude, loc.longitude, preset.locationLatitude, preset.locationLongitude)
        if (dist > preset.locationRadiusMeters) return PresetResolver.LocationCheck(PresetResolver.LocationStatus.OUTSIDE, dist, ageMs, loc.accuracy)

        // The altitude test can only turn INSIDE into OUTSIDE; with no barometer reading or one
        // older than 10 minutes it is skipped. Example: a 112 m reading with a preset of 100 m and
        // a 5 m margin gives a 12 m difference and returns OUTSIDE.
        if (preset.locationAltitudeEnabled) {
            val alt = barometerAltitudeM
            val altAge = nowMs - barometerAtMs
            if (alt != null && altAge <= BAROMETER_MAX_AGE_MS) {
                val delta = abs(alt - preset.locationAltitudeMeters)
                if (delta > preset.locationAltitudeMarginMeters) {
                    return PresetResolver.LocationCheck(
                        PresetResolver.LocationStatus.OUTSIDE,
                        dist,
                        ageMs,
                        loc.accuracy,
                        detail = "altitude Δ${delta.toInt()}m",
                    )
                }
            }
        }
        return PresetResolver.LocationCheck(PresetResolver.LocationStatus.INSIDE, dist, ageMs, loc.accuracy)
    }

    private fun startBarometer() {
        try {
            val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            val sensor = sm.getDefaultSensor(Sensor.TYPE_PRESSURE)
            if (sensor == null) {
                logger.log("ALTITUDE barometer unavailable")
                return
            }
            val l = object : SensorEventListener {
                override fun onSensorChanged(event: SensorEvent) {
                    // The first value of a pressure event is the pressure in hPa; an event with no
                    // values is ignored.
                    val hpa = event.values.firstOrNull() ?: return
                    pressureHpa = hpa
                    barometerAltitudeM = SensorManager.getAltitude(
                        SensorManager.PRESSURE_STANDARD_ATMOSPHERE,
                        hpa,
                    ).toDouble() + (barometerOffsetM ?: 0.0)
                    barometerAtMs = System.currentTimeMillis()
                }

                override fun onAccuracyChanged(s: Sensor?, accuracy: Int) = Unit
            }
            sm.registerListener(l, sensor, SensorManager.SENSOR_DELAY_NORMAL)
            // The manager is kept so that stopBarometer can unregister the same listener.
            sensorManager = sm
            pressureListener = l
            logger.log("ALTITUDE barometer started (a preset uses the altitude gate)")
        } catch (e: Exception) {
            logger.log("ALTITUDE barometer start failed ${e.javaClass.simpleName}")
        }
    }

    /**
     * The last altitude reading is kept after stopping; check ignores it once it is more than 10
     * minutes old.
     */
    private fun stopBarometer() {
        try {
            pressureListener?.let { sensorManager?.unregisterListener(it) }
        } catch (_: Exception) {
        }
        if (pressureListener != null) logger.log("ALTITUDE barometer stopped")
        pressureListener = null
    }

    /**
     * Great-circle distance by the haversine formula with a mean Earth radius of 6,371 km.
     * Example: a latitude change of 0.001° gives about 111 m.
     */
    private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val r = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a =
            sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        return (r * 2 * atan2(sqrt(a), sqrt(1 - a))).toFloat()
    }

    /**
     * All durations are in milliseconds and all distances in metres.
     */
    private companion object {
        const val NETWORK_INTERVAL_MS = 60_000L
        const val SEED_MAX_AGE_MS = 60_000L
        const val SEED_MAX_ACCURACY_M = 200f
        const val ONE_SHOT_COOLDOWN_MS = 60_000L
        const val GEOFENCE_EXIT_DEBOUNCE_MS = 15_000L
        const val BAROMETER_MAX_AGE_MS = 10 * 60_000L
    }
}
