package com.telrero.service

import android.app.Service
import com.telrero.data.AppPreferences
import com.telrero.data.DiagnosticsLogger
import com.telrero.data.MonitoringConfig
import com.telrero.data.MonitoringGlobals
import com.telrero.data.Preset
import com.telrero.detection.ScreenOnBehavior
import com.telrero.detection.SessionBehavior
import com.telrero.detection.UsageTracker
import com.telrero.engine.AdaptiveLimitManager
import com.telrero.engine.SignalSnapshot
import com.telrero.engine.TriggerGate
import kotlinx.coroutines.flow.first

class MonitorService : Service() {
    private lateinit var usageTracker: UsageTracker
    private lateinit var logger: DiagnosticsLogger
    private lateinit var triggerGate: TriggerGate
    private lateinit var launcherPackages: Set<String>
    private lateinit var prefs: AppPreferences
    private lateinit var notifier: MonitorNotifier
    private lateinit var adaptiveLimitManager: AdaptiveLimitManager
    @Volatile private var activeBlock: ActiveBlock? = null
    @Volatile private var presetCheckRequested: String? = null
    @Volatile private var allPresets: List<Preset> = emptyList()
    @Volatile private var presetsLoaded: Boolean = false
    /**
     * -1 never equals a real minute value, so the first tick with presets loaded always evaluates.
     */
    private var lastPresetCheckMinute: Int = -1
    @Volatile private var globals: MonitoringGlobals? = null
    /** ID del preset cuyo config controla el monitoreo ahora mismo. Null
     *  = ningún preset activo y NO evaluamos señales. El preset se
     *  re-evalúa en runMonitorCycle cuando hay request o cambió el minuto. */
    @Volatile private var activePresetId: String? = null
    private val sessionBehavior = SessionBehavior()
    private lateinit var screenOnBehavior: ScreenOnBehavior
    /** Cache de config de calibración + ancla de inicio de la semana de aprendizaje. */
    @Volatile private var calibrationEnabledCached: Boolean = false
    @Volatile private var calibrationStartCached: Long = 0L
    @Volatile private var monitoringEnabledCached: Boolean = false
    /** Detecta la transición OFF→ON del monitoreo. Cuando monitoring se apaga
     *  y vuelve a prenderse, re-armamos la gracia y la baseline de sesión.
     *  Lo detectamos en runMonitorCycle comparando contra este flag. */
    private var wasMonitoringEnabled: Boolean = false
    @Volatile private var pausedUntilCached: Long = 0L
    /** Grace post-arme: timestamp hasta el cual runMonitorCycle saltea TODAS
     *  las evaluaciones de señal. Se refresca en cada transición OFF→ON del
     *  monitoreo (incluida la vuelta de pausa). */
    private var monitoringArmedAt: Long = 0L

    /** Snapshot del último ciclo evaluatorio. Null cuando no hay preset activo. */
    @Volatile private var lastSnapshot: SignalSnapshot? = null
    private var lastConfigSignature: String? = null
    private var lastSkipReason: String? = null
    /**
     * Int.MIN_VALUE means no limit seen yet. Real values are 0 (disabled) or the configured
     * minutes.
     */
    private var lastEffectiveDailyLimit: Int = Int.MIN_VALUE

    private var dailyArmedAtMs: Long = 0L
    /** Throttle de escritura del heartbeat — máximo cada 15s. */
    private var lastHeartbeatWriteMs = 0L
    private var lastCalibrationCheckMs: Long = 0L
    private var lastAdaptiveCheckMs: Long = 0L
    /** Última orientación vista en el tick (vía resources.configuration).
     *  La usamos para emitir UNA entrada ROTATION por cambio, con valor
     *  limpio ("LANDSCAPE"/"PORTRAIT"). */
    private var lastOrientation: Int = android.content.res.Configuration.ORIENTATION_UNDEFINED

    /**
     * The learning week is 604_800_000 ms. A start of 0 means it never started, and the week is
     * inactive.
     */
    private fun learningWeekActive(now: Long): Boolean =
        calibrationEnabledCached && calibrationStartCached > 0L &&
            (now - calibrationStartCached) < 7L * 24L * 60L * 60L * 1000L

    private fun getActivePreset(): Preset? = activePresetId?.let { id -> allPresets.firstOrNull { it.id == id } }

    private fun getActiveConfig(): MonitoringConfig? = getActivePreset()?.let { MonitoringConfig.from(it, globals) }

    /**
     * Monitor tick. Devuelve el delay en ms hasta el próximo tick:
     * - 1500ms tras armar, durante la gracia, en post-block-quiet o sin preset activo
     * - 3000ms con bloqueo activo, o pausado/deshabilitado con pantalla ON
     * - 30s/60s con pantalla OFF
     */
    private suspend fun runMonitorCycle(): Long {
        val now = System.currentTimeMillis()
        // Heartbeat con throttle: una escritura al datastore cada 15s
        // mientras el loop esté vivo.
        if (now - lastHeartbeatWriteMs >= 15_000L) {
            lastHeartbeatWriteMs = now
            prefs.setServiceHeartbeatMs(now)
        }
        // Sync la screenOnBehavior contra el estado real del device cada tick.
        val screenInteractive = isScreenCurrentlyOn()
        if (screenInteractive != screenOnBehavior.screenOn) {
            screenOnBehavior.syncScreenState(screenInteractive, now)
            // Trace explícito cuando el poll corrige el estado.
            logger.log("STATE screen-sync source=poll value=${if (screenInteractive) "ON" else "OFF"}")
            // Si el poll detecta OFF, forzar flush del screen-on.
            if (!screenInteractive) {
                // A forced flush keeps the minutes persisted before the ON period is closed.
                persistScreenOn(force = true)
            }
        }
        // Emitimos UNA entrada ROTATION por cambio de orientación, leída vía
        // resources.configuration. Filtramos el primer tick (lastOrientation ==
        // UNDEFINED inicial) para no loguear la primera lectura.
        val currentOrientation = resources.configuration.orientation
        // The UNDEFINED check skips the first read. Any orientation that isn't LANDSCAPE is logged
        // as PORTRAIT.
        if (currentOrientation != lastOrientation && lastOrientation != android.content.res.Configuration.ORIENTATION_UNDEFINED) {
            val label = if (currentOrientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) "LANDSCAPE" else "PORTRAIT"
            logger.log("ROTATION orientation=$label")
        }
        lastOrientation = currentOrientation
        // Re-sincronizar la expiración del bloqueo en cada tick.
        reconcileBlockExpiry(now)
        // Evaluamos presets solo cuando ya están cargados, la pantalla está en
        // ON o no hay preset activo, y cambió el minuto del día o hay un
        // request pendiente.
        val timeOfDayMin = (now / 60_000L).toInt()
        // The request is read once so the value tested here and the reason passed to
        // evaluatePresets are the same.
        val requested = presetCheckRequested
        if (presetsLoaded && (screenInteractive || activePresetId == null) &&
            (timeOfDayMin != lastPresetCheckMinute || requested != null)
        ) {
            lastPresetCheckMinute = timeOfDayMin
            presetCheckRequested = null
            // Sincronizamos sensores ANTES de evaluar el preset.
            updateSensors(now, screenInteractive)
            evaluatePresets(now, requested ?: "minute")
        }
        // Sync sensors ANTES de cualquier path que pueda retornar.
        updateSensors(now, screenInteractive)
        // Refrescamos el texto de la notificación.
        notifier.update(currentNotificationText(now))
        // Si todavía está pausado, dismiss el bloqueo y esperar.
        if (pausedUntilCached > now) {
            dismissActiveBlock("monitoring-paused", now)
            logSkip("monitoring-paused remaining=${(pausedUntilCached - now) / 1000}s")
            // While paused this stays true. The expiry branch below is what forces the re-arm.
            wasMonitoringEnabled = true
            return if (!screenInteractive) 60_000L else 3_000L
        }
        // Pause snapshot expiró. Limpiamos la flag si había una activa.
        if (pausedUntilCached > 0L) {
            prefs.clearMonitoringPause()
            // Going back to false makes the next tick take the OFF→ON branch, so ending a pause
            // re-arms the grace and the session anchors.
            wasMonitoringEnabled = false
        }
        // Si monitoring está off, NO evaluamos señales de comportamiento.
        // wasMonitoringEnabled=false hace que al próximo ON reseteemos baselines.
        if (!monitoringEnabledCached) {
            dismissActiveBlock("monitoring-disabled", now)
            logSkip("monitoring-disabled")
            wasMonitoringEnabled = false
            return if (!screenInteractive) 60_000L else 3_000L
        }
        // OFF→ON transition: re-arm graces and reset session anchors so the
        // first interaction with apps while ON doesn't fire on time that
        // accumulated while monitoring was off.
        if (!wasMonitoringEnabled) {
            // No signal is evaluated until now+15s, and the short 1.5s delays keep ticks coming
            // through that window.
            monitoringArmedAt = now + 15_000L
            val launcherPkg = packageName
            val fg = usageTracker.resolveForegroundApp(launcherPkg, launcherPackages).packageName
            sessionBehavior.initialize(now, fg)
            // The screen-on base is reloaded from prefs so minutes already counted today aren't
            // lost on re-arm.
            screenOnBehavior.setBaseMinutes(prefs.screenOnMinutesToday.first())
            scrollBehavior.initialize(now)
            wasMonitoringEnabled = true
            logger.log("ARM monitor enabled. grace=15s baseForeground=${fg ?: "none"}")
            // Delay corto tras el arme para que el próximo tick llegue pronto.
            return 1_500L
        }
        // ON→ON normal: aseguramos que los contadores diarios están al día.
        ensureDailyCountersForToday(now)
        // Housekeeping de la semana de calibración, gateado por intervalo de 60s.
        if (now - lastCalibrationCheckMs >= 60_000L) {
            lastCalibrationCheckMs = now
            learningWeekHousekeeping(now)
        }
        // Evaluación semanal de los límites adaptativos, gateada por 1h
        // vía lastAdaptiveCheckMs.
        if (now - lastAdaptiveCheckMs >= 3_600_000L) {
            lastAdaptiveCheckMs = now
            adaptiveLimitManager.maybeEvaluateWeekly(now)
        }
        // Post-arme: ignoramos evaluación hasta que el grace expire.
        if (now < monitoringArmedAt) {
            logSkip("arming-grace")
            return 1_500L
        }
        if (!screenInteractive) {
            logSkip("screen-off")
            // With a block active, the screen-off poll is twice as fast so block expiry is
            // reconciled sooner.
            return if (activeBlock != null) 30_000L else 60_000L
        }
        val block = activeBlock
        if (block != null) {
            logSkip("block-active id=${block.blockId} reason=${block.reason} ends=${fmtTime(block.endsAtMs)}")
            return 3_000L
        }
        // Quiet post-bloqueo: mientras el triggerGate bloquea, no escalamos señales.
        if (triggerGate.isBlocking(now)) {
            // Integer division truncates, so 1999 ms remaining logs as 1s.
            val quietRemainingSec = (triggerGate.blockUntilMs - now) / 1000
            logSkip("post-block-quiet remaining=${quietRemainingSec}s")
            return 1_500L
        }
        // Resolver config activa. Null (ningún preset activo) → no evaluamos señales.
        val cfg = getActiveConfig()
        if (cfg == null) {
            logSkip("no-active-preset (idle until a preset matches)")
            // Limpiamos el snapshot al pasar a idle.
            lastSnapshot = null
            // Dropping the snapshot makes readers see no evaluation while no preset is active.
            return 1_500L
        }
        // Reseteamos la última razón de skip: hay config activa y vamos a evaluar.
        lastSkipReason = null
        // Solo loggeamos la firma de config cuando cambió desde el último tick.
        val sig = cfg.signature()
        // The signature is compared as a string, so any change in config fields that it includes
        // logs once.
        if (sig != lastConfigSignature) {
            logger.log("CONFIG $sig")
            lastConfigSignature = sig
        }
        // Al cambiar el límite diario efectivo a un valor > 0, armamos
        // dailyArmedAtMs 10 min adelante y lo registramos como DECISION.
        val currentDailyValue = if (cfg.maxScreenOnDailyEnabled) cfg.maxScreenOnMinutesDaily else 0
        // A disabled daily limit counts as 0, so enabling it later looks like a change to a
        // positive value.
        if (currentDailyValue != lastEffectiveDailyLimit) {
            // lastEffectiveDailyLimit starts at Int.MIN_VALUE, so the first value seen is only
            // recorded and never arms. Arming happens only on a change from a known value (0 or
            // more) to a positive one. For example, 0→120 at 10:00 arms at 10:10, and 90→60
            // re-arms too.
            if (lastEffectiveDailyLimit >= 0 && currentDailyValue > 0) {
                dailyArmedAtMs = now + 600_000L
                logger.decision("DAILY_LIMIT_ARMING", mapOf(
                    "from" to lastEffectiveDailyLimit,
                    "to" to currentDailyValue,
                    "armedAt" to fmtTime(dailyArmedAtMs),
                ))
            }
            lastEffectiveDailyLimit = currentDailyValue
        }
        return evaluateSignals(now, cfg)
    }
}
