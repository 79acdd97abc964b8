/*
 * Defines the app's Room database: five entity tables at schema version 18, one DAO getter per
 * table, and a single shared instance built on first request. The seventeen migrations each move
 * the schema up one version, and Room chains them in sequence when it opens an older file, so each
 * step assumes every earlier step has already run. Several steps also copy or adjust existing row
 * data, not only the schema. Callers must reach the DAOs through getInstance, which builds the
 * database once per process and reuses it after that.
 */
package com.telrero.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.telrero.data.Preset

/**
 * The version here must equal the end version of the newest migration. Room builds a path from the
 * file's stored version up to this number, and it throws when opening an existing file if any step
 * in that path is missing. After migrating, Room also checks that each table matches its entity,
 * so the SQL below must agree with the entity classes.
 */
@Database(
    entities = [Preset::class, InterventionLog::class, DailyStats::class, CalibrationFeedback::class, BlockTask::class],
    version = 18,
    exportSchema = false
)
/**
 * Room generates the concrete subclass and the code behind the five DAO getters below.
 */
abstract class AppDatabase : RoomDatabase() {

    abstract fun presetDao(): PresetDao
    abstract fun interventionLogDao(): InterventionLogDao
    abstract fun dailyStatsDao(): DailyStatsDao
    abstract fun calibrationFeedbackDao(): CalibrationFeedbackDao
    abstract fun blockTaskDao(): BlockTaskDao

    companion object {
        /**
         * Marked volatile so a thread that reads the field outside the lock sees the instance that
         * another thread finished building inside it.
         */
        @Volatile
        private var instance: AppDatabase? = null

        // Migration from v1 to v2: add presets table
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Creates the full presets table as it stood at version 2. Later steps only append
                // columns to it, so this column list has to stay as it is.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS presets (
                        id TEXT NOT NULL PRIMARY KEY,
                        name TEXT NOT NULL,
                        switchThreshold INTEGER NOT NULL,
                        switchWindowMinutes INTEGER NOT NULL,
                        minAppDwellSeconds INTEGER NOT NULL,
                        reopenCount INTEGER NOT NULL,
                        reopenWindowSeconds INTEGER NOT NULL,
                        cooldownSeconds INTEGER NOT NULL,
                        escalationEnabled INTEGER NOT NULL,
                        sessionThresholdMinutes INTEGER NOT NULL,
                        maxScreenOnMinutesDaily INTEGER NOT NULL,
                        riskThreshold REAL NOT NULL,
                        scrollEnabled INTEGER NOT NULL,
                        scrollDirectionFilter TEXT NOT NULL,
                        scrollScoreWeight REAL NOT NULL,
                        scrollHardTriggerEventsPerMin INTEGER NOT NULL,
                        scheduleEnabled INTEGER NOT NULL DEFAULT 0,
                        scheduleHour INTEGER NOT NULL DEFAULT -1,
                        scheduleMinute INTEGER NOT NULL DEFAULT 0,
                        locationEnabled INTEGER NOT NULL DEFAULT 0,
                        locationLatitude REAL NOT NULL DEFAULT 0.0,
                        locationLongitude REAL NOT NULL DEFAULT 0.0,
                        locationRadiusMeters REAL NOT NULL DEFAULT 200.0,
                        createdAt INTEGER NOT NULL
                    )
                """.trimIndent())
            }
        }

        // Migration from v2 to v3: add location altitude field
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite only accepts an added NOT NULL column when it has a non-null default, so
                // every ALTER in these migrations gives one, and existing rows take that value;
                // here rows get altitude 0.0.
                db.execSQL("ALTER TABLE presets ADD COLUMN locationAltitudeMeters REAL NOT NULL DEFAULT 0.0")
            }
        }

        // Migration from v3 to v4: add default preset flag and require-both connector flag
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Booleans are stored as INTEGER 0 or 1. Existing presets become non-default, and
                // they do not require both time and location.
                db.execSQL("ALTER TABLE presets ADD COLUMN isDefault INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE presets ADD COLUMN requireBothTimeAndLocation INTEGER NOT NULL DEFAULT 0")
            }
        }

        // Migration from v4 to v5: add preset mode. Default "NORMAL".
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The default is a quoted SQL text literal, so every existing preset gets the mode
                // string NORMAL.
                db.execSQL("ALTER TABLE presets ADD COLUMN mode TEXT NOT NULL DEFAULT 'NORMAL'")
            }
        }

        // Migration from v5 to v6: altitude gate toggle and margin.
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing presets get the altitude gate switched off and a margin of 9.0 metres.
                db.execSQL("ALTER TABLE presets ADD COLUMN locationAltitudeEnabled INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE presets ADD COLUMN locationAltitudeMarginMeters REAL NOT NULL DEFAULT 9.0")
            }
        }

        // Migration from v6 to v7: escalation multiplier.
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing presets get a multiplier of 2.0.
                db.execSQL("ALTER TABLE presets ADD COLUMN escalationMultiplier REAL NOT NULL DEFAULT 2.0")
            }
        }

        // Migration from v7 to v8: escalation ceiling in seconds (default 0).
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE presets ADD COLUMN escalationMaxSeconds INTEGER NOT NULL DEFAULT 0")
            }
        }

        // Migration from v8 to v9: calibration feedback table.
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // New table for calibration feedback rows. AUTOINCREMENT means ids of deleted rows
                // are never reused.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS calibration_feedback (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        triggerReason TEXT NOT NULL,
                        feedback TEXT NOT NULL,
                        disableRequested INTEGER NOT NULL DEFAULT 0,
                        timestamp INTEGER NOT NULL
                    )
                """.trimIndent())
            }
        }

        // Migration from v9 to v10: preset priority. Default 0.
        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE presets ADD COLUMN priority INTEGER NOT NULL DEFAULT 0")
            }
        }

        // Migration from v10 to v11: preset enable/disable toggle.
        // Existing presets default to enabled.
        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE presets ADD COLUMN isEnabled INTEGER NOT NULL DEFAULT 1")
            }
        }

        // Migration from v11 to v12: unlock-burst trigger and the
        // continuous screen-on streak limit.
        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing presets get the unlock-burst trigger switched off, a threshold of 3
                // unlocks within 10 seconds, and a streak limit of 0 minutes.
                db.execSQL("ALTER TABLE presets ADD COLUMN unlockBurstEnabled INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE presets ADD COLUMN unlockBurstThreshold INTEGER NOT NULL DEFAULT 3")
                db.execSQL("ALTER TABLE presets ADD COLUMN unlockBurstWindowSeconds INTEGER NOT NULL DEFAULT 10")
                db.execSQL("ALTER TABLE presets ADD COLUMN maxScreenOnStreakMinutes INTEGER NOT NULL DEFAULT 0")
            }
        }

        // Migration from v12 to v13: urgent-call options and the
        // emergency-unlock toggle. All default 0 (feature off).
        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE presets ADD COLUMN showUrgentCall INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE presets ADD COLUMN showUrgentCallReset INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE presets ADD COLUMN emergencyUnlockEnabled INTEGER NOT NULL DEFAULT 0")
            }
        }

        // Migration from v13 to v14: weekday mask for time-based presets.
        // Default 127 (every day).
        private val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 127 is binary 1111111, with one bit set for each of the seven days.
                db.execSQL("ALTER TABLE presets ADD COLUMN scheduleDaysMask INTEGER NOT NULL DEFAULT 127")
            }
        }

        // Migration from v14 to v15: preset id, source and calibration start
        // time for calibration feedback rows.
        private val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // presetId has no NOT NULL, so existing feedback rows get NULL. They also get
                // source CALIBRATION and a start time of 0.
                db.execSQL("ALTER TABLE calibration_feedback ADD COLUMN presetId TEXT")
                db.execSQL("ALTER TABLE calibration_feedback ADD COLUMN source TEXT NOT NULL DEFAULT 'CALIBRATION'")
                db.execSQL("ALTER TABLE calibration_feedback ADD COLUMN calibrationStartedAtMs INTEGER NOT NULL DEFAULT 0")
            }
        }

        // Migration from v15 to v16: per-engine disable flags, all default 0.
        private val MIGRATION_15_16 = object : Migration(15, 16) {
            // Adds eight engine disable flags plus the allow-list columns. Every existing preset
            // starts with all engines left on and allow-list mode off.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE presets ADD COLUMN disableAppSwitch INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE presets ADD COLUMN disableReopen INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE presets ADD COLUMN disableSession INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE presets ADD COLUMN disableScroll INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE presets ADD COLUMN disableDaily INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE presets ADD COLUMN disableStreak INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE presets ADD COLUMN disableUnlock INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE presets ADD COLUMN disableCombined INTEGER NOT NULL DEFAULT 0")
                // Allow-list mode; "" = list empty.
                db.execSQL("ALTER TABLE presets ADD COLUMN allowListModeEnabled INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE presets ADD COLUMN allowListPackages TEXT NOT NULL DEFAULT ''")
            }
        }

        // Migration from v16 to v17: intervention log table, extra daily
        // stats columns and per-preset baseline columns.
        private val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // New table for intervention records. presetId, packageName, feedback, intent and
                // returnedAfterMs may be NULL; existing rows are not affected because the table
                // starts empty.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS intervention_log (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        startedAtMs INTEGER NOT NULL,
                        endedAtMs INTEGER NOT NULL DEFAULT 0,
                        presetId TEXT,
                        reason TEXT NOT NULL,
                        kind TEXT NOT NULL,
                        packageName TEXT,
                        observedValue REAL NOT NULL DEFAULT 0,
                        thresholdValue REAL NOT NULL DEFAULT 0,
                        cooldownSeconds INTEGER NOT NULL DEFAULT 0,
                        feedback TEXT,
                        feedbackWeight REAL NOT NULL DEFAULT 1,
                        intent TEXT,
                        outcome TEXT NOT NULL DEFAULT 'UNKNOWN',
                        returnedAfterMs INTEGER
                    )
                """.trimIndent())

                // Adds four daily counters. Every existing day row gets 0 for each of them.
                db.execSQL("ALTER TABLE daily_stats ADD COLUMN loopsBroken INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE daily_stats ADD COLUMN fastReturns INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE daily_stats ADD COLUMN longestSessionMinutes INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE daily_stats ADD COLUMN interventionCount INTEGER NOT NULL DEFAULT 0")

                // Existing presets start with empty baseline texts and a baseline time of 0.
                db.execSQL("ALTER TABLE presets ADD COLUMN baselineJson TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE presets ADD COLUMN baselineAtMs INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE presets ADD COLUMN learningStartJson TEXT NOT NULL DEFAULT ''")
            }
        }

        // Migration from v17 to v18: schedule start/end minutes, duration mode,
        // relapse and hop settings, block tasks table.
        private val MIGRATION_17_18 = object : Migration(17, 18) {
            // All fourteen ALTERs must run before the UPDATE statements that follow, because those
            // statements read or write the new columns.
            override fun migrate(db: SupportSQLiteDatabase) {
                // Start and end minutes default to -1. The carry-over below fills them only for
                // rows whose scheduleHour is 0 to 23; for example, hour 9 gives a start of 9 × 60
                // = 540.
                db.execSQL("ALTER TABLE presets ADD COLUMN scheduleStartMin INTEGER NOT NULL DEFAULT -1")
                db.execSQL("ALTER TABLE presets ADD COLUMN scheduleEndMin INTEGER NOT NULL DEFAULT -1")
                db.execSQL("ALTER TABLE presets ADD COLUMN durationMode TEXT NOT NULL DEFAULT 'FIXED'")
                db.execSQL("ALTER TABLE presets ADD COLUMN relapseWindowMinutes INTEGER NOT NULL DEFAULT 10")
                db.execSQL("ALTER TABLE presets ADD COLUMN calmResetMinutes INTEGER NOT NULL DEFAULT 30")
                // Unlike the other new flags, hop detection defaults to 1, so every existing
                // preset gets it switched on, with 5 distinct apps within 180 seconds.
                db.execSQL("ALTER TABLE presets ADD COLUMN hopEnabled INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE presets ADD COLUMN hopDistinctApps INTEGER NOT NULL DEFAULT 5")
                db.execSQL("ALTER TABLE presets ADD COLUMN hopWindowSeconds INTEGER NOT NULL DEFAULT 180")
                db.execSQL("ALTER TABLE presets ADD COLUMN disableHop INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE presets ADD COLUMN scrollWindowMinutes INTEGER NOT NULL DEFAULT 5")
                db.execSQL("ALTER TABLE presets ADD COLUMN keepCountersAfterPopup INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE presets ADD COLUMN allowedDuringBlock TEXT NOT NULL DEFAULT ''")
                // Existing presets get an empty allowed-during-block text and the tasks mode SHOW.
                db.execSQL("ALTER TABLE presets ADD COLUMN tasksMode TEXT NOT NULL DEFAULT 'SHOW'")
                db.execSQL("ALTER TABLE presets ADD COLUMN learningAnchorAtMs INTEGER NOT NULL DEFAULT 0")

                // Carry existing settings over into the new columns.
                db.execSQL("UPDATE presets SET scheduleStartMin = scheduleHour * 60, scheduleEndMin = (((CASE WHEN scheduleMinute BETWEEN 0 AND 23 THEN scheduleMinute ELSE scheduleHour END) + 1) * 60) % 1440 WHERE scheduleHour BETWEEN 0 AND 23")
                // Derives durationMode from the old escalation flag: presets with escalation on
                // become ADAPTIVE, all others FIXED.
                db.execSQL("UPDATE presets SET durationMode = CASE WHEN escalationEnabled = 1 THEN 'ADAPTIVE' ELSE 'FIXED' END")
                // Lowers every stored reopen count by one, but never below 1. For example, 3
                // becomes 2, while 1 and 0 both become 1.
                db.execSQL("UPDATE presets SET reopenCount = MAX(1, reopenCount - 1)")
                // Runs before the next statement on purpose. The EXISTS check needs
                // calibrated-preset to still have isEnabled = 1, and the next line sets it to 0,
                // so swapping the two lines would stop calibration-context-default from ever being
                // enabled here.
                db.execSQL("UPDATE presets SET isEnabled = 1 WHERE id = 'calibration-context-default' AND scheduleEnabled = 1 AND EXISTS (SELECT 1 FROM presets WHERE id = 'calibrated-preset' AND scheduleEnabled = 0 AND locationEnabled = 0 AND isDefault = 0 AND isEnabled = 1)")
                // Disables calibrated-preset only when it has no schedule, no location and is not
                // the default.
                db.execSQL("UPDATE presets SET isEnabled = 0 WHERE id = 'calibrated-preset' AND scheduleEnabled = 0 AND locationEnabled = 0 AND isDefault = 0")

                // contextJson is nullable, so intervention rows written before version 18 keep
                // NULL there.
                db.execSQL("ALTER TABLE intervention_log ADD COLUMN contextJson TEXT")
                // completedAtMs and creditedBlockId are NOT NULL with no SQL default, so inserts
                // rely on the BlockTask entity, which supplies 0 for both.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS block_tasks (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        title TEXT NOT NULL,
                        createdAtMs INTEGER NOT NULL,
                        completedAtMs INTEGER NOT NULL,
                        creditedBlockId INTEGER NOT NULL
                    )
                """.trimIndent())
            }
        }

        /**
         * Room matches migrations by their start and end versions, not by where they sit in this
         * array. Still, the steps must together cover 1 through 18 with no gap.
         */
        internal val ALL_MIGRATIONS: Array<Migration> = arrayOf(
            MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6,
            MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12,
            MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15, MIGRATION_15_16, MIGRATION_16_17, MIGRATION_17_18
        )

        /**
         * Only the application context is kept, so the shared database never holds an Activity.
         * The context passed on later calls is ignored. Room opens the file, and runs any needed
         * migrations, on first real access rather than in build().
         */
        fun getInstance(context: Context): AppDatabase {
            // Fast path: once the instance is set, callers return it without taking the lock.
            return instance ?: synchronized(this) {
                // Checks the field again inside the lock, so two threads that both saw null do not
                // each build a database.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "telrero.db"
                )
                    .addMigrations(*ALL_MIGRATIONS)
                    .build()
                    .also { instance = it }
            }
        }
    }
}
