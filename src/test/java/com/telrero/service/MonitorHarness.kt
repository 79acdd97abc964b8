package com.telrero.service

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import androidx.datastore.preferences.core.edit
import com.telrero.TelreRoApp
import com.telrero.data.AppPreferences
import com.telrero.data.Preset
import com.telrero.data.dataStore
import com.telrero.data.db.AppDatabase
import com.telrero.data.db.freshDatabase
import com.telrero.engine.TriggerReason
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings

/**
 * The monitor started as the app starts it, its clock and the usage it is shown; blocks are read
 * from the OverlayService starts it asks for.
 */
abstract class MonitorHarness {

    protected val app = RuntimeEnvironment.getApplication() as TelreRoApp
    protected lateinit var db: AppDatabase
    protected lateinit var prefs: AppPreferences
    protected lateinit var controller: ServiceController<MonitorService>
    protected val service get() = controller.get()
    protected val usm get() = app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    protected val overlays = mutableListOf<Intent>()

    // Thresholds low enough to cross in a few events; the other triggers stay off or far away.
    protected val home = Preset(
        id = "home", name = "Home", isDefault = true,
        switchThreshold = 4, switchWindowMinutes = 5, minAppDwellSeconds = 0,
        reopenCount = 10, reopenWindowSeconds = 120, cooldownSeconds = 60, escalationEnabled = false,
        sessionThresholdMinutes = 120, maxScreenOnMinutesDaily = 0, riskThreshold = 0.9f,
        scrollEnabled = false, scrollDirectionFilter = "ANY", scrollScoreWeight = 0.2f,
        scrollHardTriggerEventsPerMin = 60, hopEnabled = false,
    )

    @Before
    fun setUp() = runBlocking {
        SystemClock.setCurrentTimeMillis(1_765_000_000_000L)
        app.dataStore.edit { it.clear() }
        // The flags mirrored beside the settings outlive a test as the settings file does.
        app.getSharedPreferences("telrero_sticky", 0).edit().clear().commit()
        db = freshDatabase(app)
        prefs = AppPreferences(app)
        prefs.setMonitoringEnabled(true)
        prefs.stopCalibration()
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun tearDown() {
        // The loop of a service left running would go on into the next test.
        if (::controller.isInitialized && !destroyed) controller.destroy()
    }

    protected var destroyed = false

    /** The app's clock. */
    protected fun now() = SystemClock.uptimeMillis()

    /** Moves the app's clock to 23:00 tomorrow, inside the onboarding's catch-all preset (22:00 to 07:00). */
    protected fun toTomorrowNight() = SystemClock.setCurrentTimeMillis(Calendar.getInstance().apply {
        timeInMillis = now()
        add(Calendar.DAY_OF_YEAR, 1)
        set(Calendar.HOUR_OF_DAY, 23)
    }.timeInMillis)

    /** Moves the app's clock on and wakes the monitor loop. */
    protected fun advance(ms: Long) {
        SystemClock.setCurrentTimeMillis(now() + ms)
        service.wake.trySend(Unit)
    }

    protected fun await(what: String, condition: () -> Boolean) {
        // Up to 20 s of wall time: the loop and the database work on their own threads.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** The app starts the monitor as TelreRoApp does; the 15 s arming grace then passes. */
    protected fun start(preset: Preset? = null) {
        preset?.let { runBlocking { db.presetDao().upsert(it) } }
        val intent = shadowOf(app).nextStartedService
        assertEquals(MonitorService.ACTION_START, intent.action)
        controller = Robolectric.buildService(MonitorService::class.java, intent).create().startCommand(0, 1)
        await("arming") { service.wasMonitoringEnabled }
        advance(16_000L)
    }

    /** The user brings each app to the front in turn, one second apart. */
    protected fun open(vararg packages: String) {
        val t = now()
        packages.forEachIndexed { i, p -> shadowOf(usm).addEvent(p, t + i * 1_000L, UsageEvents.Event.ACTIVITY_RESUMED) }
        advance(packages.size * 1_000L)
    }

    protected fun collectOverlayStarts() {
        while (true) {
            val started = shadowOf(app).nextStartedService ?: return
            if (started.component?.className == "com.telrero.service.OverlayService") overlays += started
        }
    }

    protected fun assertNoBlock() {
        repeat(3) {
            service.wake.trySend(Unit)
            Thread.sleep(300)
            shadowOf(Looper.getMainLooper()).idle()
        }
        collectOverlayStarts()
        assertEquals(emptyList<String>(), overlays.map { it.getStringExtra("reason") })
    }

    /** A block reached the overlay's controller, which started the block screen, and was logged. */
    protected fun awaitBlock(reason: TriggerReason): Intent {
        // Woken while it waits, as the loop's own poll would wake it, so one wake taken before
        // the usage it was meant for does not leave the loop asleep.
        await("a $reason block") { service.wake.trySend(Unit); collectOverlayStarts(); overlays.isNotEmpty() }
        val block = overlays.removeAt(0)
        assertEquals(reason.name, block.getStringExtra("reason"))
        val id = block.getLongExtra("block_id", 0L)
        await("the $reason log row") { runBlocking { db.interventionLogDao().getByStartedAt(id) } != null }
        assertEquals(reason.name, runBlocking { db.interventionLogDao().getByStartedAt(id) }!!.reason)
        return block
    }

    /** The next intent a component sent to MonitorService (of this action, when given), delivered to it. */
    protected fun toMonitor(action: String? = null): Intent {
        var sent: Intent? = null
        await(action ?: "an intent to the monitor") {
            sent = generateSequence { shadowOf(app).nextStartedService }.firstOrNull {
                it.component?.className == MonitorService::class.java.name && it.action != MonitorService.ACTION_START &&
                    (action == null || it.action == action)
            }
            sent != null
        }
        controller.withIntent(sent).startCommand(0, 2)
        return sent!!
    }
}

/** Installs an app with a launcher activity, as the package manager would list it. */
fun installLauncherApp(context: Context, pkg: String, label: String) {
    val pm = shadowOf(context.packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
    val main = ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(main)
    pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}
