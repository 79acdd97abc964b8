/*
 * Defines a Room database with five tables and hands out one DAO object per table, each built on
 * first use. createOpenHelper wraps a RoomOpenHelper delegate that creates, drops, opens and
 * validates the schema, then passes it to the configured SQLite open-helper factory. The
 * delegate's onOpen stores the connection in mDatabase and starts the invalidation tracker that
 * createInvalidationTracker builds over the same five table names. Table names and columns are
 * repeated in the CREATE statements, in onValidateSchema, and in the tracker, delete and drop
 * lists, so every copy must change together or opening an existing file fails. All five DAO
 * accessors lock on this object, and each DAO is constructed with this database.
 */
package com.telrero.data.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Each DAO field starts null and is set at most once by its accessor below. Being volatile lets
  // the accessor's unlocked first read see an instance that another thread has finished building.
  private volatile DailyStatsDao _dailyStatsDao;

  private volatile PresetDao _presetDao;

  private volatile CalibrationFeedbackDao _calibrationFeedbackDao;

  private volatile InterventionLogDao _interventionLogDao;

  private volatile BlockTaskDao _blockTaskDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The delegate reports schema version 18. RoomOpenHelper compares it with the version stored
    // in the file to choose between createAllTables plus onCreate, the registered migrations, or,
    // when destructive fallback is allowed, dropAllTables followed by createAllTables. The first
    // hash string passed after the delegate is the same value createAllTables writes into
    // room_master_table, so a freshly created file passes the identity check on open. The second
    // string is the legacy hash, which RoomOpenHelper also accepts.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(18) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The date text is the primary key, so the table holds one row per distinct date value,
        // and inserting a second row with the same date violates that key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `daily_stats` (`date` TEXT NOT NULL, `lockCount` INTEGER NOT NULL, `switchCount` INTEGER NOT NULL, `screenOnMinutes` INTEGER NOT NULL, `topAppsJson` TEXT NOT NULL, `loopsBroken` INTEGER NOT NULL, `fastReturns` INTEGER NOT NULL, `longestSessionMinutes` INTEGER NOT NULL, `interventionCount` INTEGER NOT NULL, PRIMARY KEY(`date`))");
        // Sixty-nine columns keyed by a text id, every one NOT NULL and none with a DEFAULT, so
        // each insert must supply all of them. A column added here also needs a matching entry in
        // onValidateSchema, or validation fails on any file that was migrated rather than created.
        db.execSQL("CREATE TABLE IF NOT EXISTS `presets` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `priority` INTEGER NOT NULL, `isDefault` INTEGER NOT NULL, `mode` TEXT NOT NULL, `switchThreshold` INTEGER NOT NULL, `switchWindowMinutes` INTEGER NOT NULL, `minAppDwellSeconds` INTEGER NOT NULL, `reopenCount` INTEGER NOT NULL, `reopenWindowSeconds` INTEGER NOT NULL, `cooldownSeconds` INTEGER NOT NULL, `escalationEnabled` INTEGER NOT NULL, `escalationMultiplier` REAL NOT NULL, `escalationMaxSeconds` INTEGER NOT NULL, `sessionThresholdMinutes` INTEGER NOT NULL, `maxScreenOnMinutesDaily` INTEGER NOT NULL, `riskThreshold` REAL NOT NULL, `scrollEnabled` INTEGER NOT NULL, `scrollDirectionFilter` TEXT NOT NULL, `scrollScoreWeight` REAL NOT NULL, `scrollHardTriggerEventsPerMin` INTEGER NOT NULL, `unlockBurstEnabled` INTEGER NOT NULL, `unlockBurstThreshold` INTEGER NOT NULL, `unlockBurstWindowSeconds` INTEGER NOT NULL, `maxScreenOnStreakMinutes` INTEGER NOT NULL, `showUrgentCall` INTEGER NOT NULL, `showUrgentCallReset` INTEGER NOT NULL, `emergencyUnlockEnabled` INTEGER NOT NULL, `scheduleEnabled` INTEGER NOT NULL, `scheduleHour` INTEGER NOT NULL, `scheduleMinute` INTEGER NOT NULL, `scheduleDaysMask` INTEGER NOT NULL, `locationEnabled` INTEGER NOT NULL, `locationLatitude` REAL NOT NULL, `locationLongitude` REAL NOT NULL, `locationRadiusMeters` REAL NOT NULL, `locationAltitudeEnabled` INTEGER NOT NULL, `locationAltitudeMeters` REAL NOT NULL, `locationAltitudeMarginMeters` REAL NOT NULL, `requireBothTimeAndLocation` INTEGER NOT NULL, `isEnabled` INTEGER NOT NULL, `disableAppSwitch` INTEGER NOT NULL, `disableReopen` INTEGER NOT NULL, `disableSession` INTEGER NOT NULL, `disableScroll` INTEGER NOT NULL, `disableDaily` INTEGER NOT NULL, `disableStreak` INTEGER NOT NULL, `disableUnlock` INTEGER NOT NULL, `disableCombined` INTEGER NOT NULL, `allowListModeEnabled` INTEGER NOT NULL, `allowListPackages` TEXT NOT NULL, `baselineJson` TEXT NOT NULL, `baselineAtMs` INTEGER NOT NULL, `learningStartJson` TEXT NOT NULL, `scheduleStartMin` INTEGER NOT NULL, `scheduleEndMin` INTEGER NOT NULL, `durationMode` TEXT NOT NULL, `relapseWindowMinutes` INTEGER NOT NULL, `calmResetMinutes` INTEGER NOT NULL, `hopEnabled` INTEGER NOT NULL, `hopDistinctApps` INTEGER NOT NULL, `hopWindowSeconds` INTEGER NOT NULL, `disableHop` INTEGER NOT NULL, `scrollWindowMinutes` INTEGER NOT NULL, `keepCountersAfterPopup` INTEGER NOT NULL, `allowedDuringBlock` TEXT NOT NULL, `tasksMode` TEXT NOT NULL, `learningAnchorAtMs` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // AUTOINCREMENT means SQLite never hands out an id again, even after its row is deleted.
        // presetId is the only nullable column in this table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `calibration_feedback` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `triggerReason` TEXT NOT NULL, `feedback` TEXT NOT NULL, `disableRequested` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `presetId` TEXT, `source` TEXT NOT NULL, `calibrationStartedAtMs` INTEGER NOT NULL)");
        // Six columns can hold NULL: presetId, packageName, feedback, intent, returnedAfterMs and
        // contextJson. Every other column must be given a value on insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS `intervention_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startedAtMs` INTEGER NOT NULL, `endedAtMs` INTEGER NOT NULL, `presetId` TEXT, `reason` TEXT NOT NULL, `kind` TEXT NOT NULL, `packageName` TEXT, `observedValue` REAL NOT NULL, `thresholdValue` REAL NOT NULL, `cooldownSeconds` INTEGER NOT NULL, `feedback` TEXT, `feedbackWeight` REAL NOT NULL, `intent` TEXT, `outcome` TEXT NOT NULL, `returnedAfterMs` INTEGER, `contextJson` TEXT)");
        // All five columns are NOT NULL, including completedAtMs and creditedBlockId, so an insert
        // has to provide a number for both.
        db.execSQL("CREATE TABLE IF NOT EXISTS `block_tasks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, `completedAtMs` INTEGER NOT NULL, `creditedBlockId` INTEGER NOT NULL)");
        // The master table keeps a single identity row. INSERT OR REPLACE on the fixed id
        // overwrites that row on a rerun instead of adding another, and its identity_hash must
        // equal the first hash given to RoomOpenHelper.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5b39f04f30a2c1aec87b5355a2b80412')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `daily_stats`");
        db.execSQL("DROP TABLE IF EXISTS `presets`");
        db.execSQL("DROP TABLE IF EXISTS `calibration_feedback`");
        db.execSQL("DROP TABLE IF EXISTS `intervention_log`");
        db.execSQL("DROP TABLE IF EXISTS `block_tasks`");
        // mCallbacks is copied to a local once, so the null check and the loop read the same list.
        // It may be null when no callbacks were registered.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The connection is stored first and the invalidation tracker is initialised on it before
        // any user callback runs. Callbacks therefore already see an open database whose five
        // tables are tracked.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Removes FTS sync triggers before migrations run. The empty shadow-table map in
        // createInvalidationTracker shows this database declares no FTS tables of its own.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Called to confirm that a file's actual layout matches what this code expects, for instance
      // after migrations. For each table it builds the expected TableInfo, reads the real one with
      // TableInfo.read and compares them. It returns at the first mismatch, so later tables go
      // unchecked and the message names only one table.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // TableInfo.Column takes the name, SQL type, not-null flag, primary-key position (1 for
        // the key column, 0 otherwise), default value and origin. For example, date is TEXT, not
        // null, at key position 1, matching the `date` TEXT NOT NULL column and PRIMARY
        // KEY(`date`) in createAllTables. The map capacity of 9 equals the column count.
        final HashMap<String, TableInfo.Column> _columnsDailyStats = new HashMap<String, TableInfo.Column>(9);
        _columnsDailyStats.put("date", new TableInfo.Column("date", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyStats.put("lockCount", new TableInfo.Column("lockCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyStats.put("switchCount", new TableInfo.Column("switchCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyStats.put("screenOnMinutes", new TableInfo.Column("screenOnMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyStats.put("topAppsJson", new TableInfo.Column("topAppsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyStats.put("loopsBroken", new TableInfo.Column("loopsBroken", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyStats.put("fastReturns", new TableInfo.Column("fastReturns", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyStats.put("longestSessionMinutes", new TableInfo.Column("longestSessionMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDailyStats.put("interventionCount", new TableInfo.Column("interventionCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // Empty foreign-key and index sets mean the file's table must have none either. An index
        // created on the file by other means would make equals fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysDailyStats = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDailyStats = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDailyStats = new TableInfo("daily_stats", _columnsDailyStats, _foreignKeysDailyStats, _indicesDailyStats);
        final TableInfo _existingDailyStats = TableInfo.read(db, "daily_stats");
        if (!_infoDailyStats.equals(_existingDailyStats)) {
          // The message names the table and its entity class, then prints both layouts after
          // "Expected:" and "Found:". A false result makes RoomOpenHelper abort the open with this
          // text.
          return new RoomOpenHelper.ValidationResult(false, "daily_stats(com.telrero.data.db.DailyStats).\n"
                  + " Expected:\n" + _infoDailyStats + "\n"
                  + " Found:\n" + _existingDailyStats);
        }
        // Sixty-nine expected entries, one for each column in the CREATE statement. Type affinity
        // is compared too, so if escalationMultiplier were created as INTEGER instead of REAL,
        // this check would report it.
        final HashMap<String, TableInfo.Column> _columnsPresets = new HashMap<String, TableInfo.Column>(69);
        _columnsPresets.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("isDefault", new TableInfo.Column("isDefault", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("mode", new TableInfo.Column("mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("switchThreshold", new TableInfo.Column("switchThreshold", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("switchWindowMinutes", new TableInfo.Column("switchWindowMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("minAppDwellSeconds", new TableInfo.Column("minAppDwellSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("reopenCount", new TableInfo.Column("reopenCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("reopenWindowSeconds", new TableInfo.Column("reopenWindowSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("cooldownSeconds", new TableInfo.Column("cooldownSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("escalationEnabled", new TableInfo.Column("escalationEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("escalationMultiplier", new TableInfo.Column("escalationMultiplier", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("escalationMaxSeconds", new TableInfo.Column("escalationMaxSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("sessionThresholdMinutes", new TableInfo.Column("sessionThresholdMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("maxScreenOnMinutesDaily", new TableInfo.Column("maxScreenOnMinutesDaily", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("riskThreshold", new TableInfo.Column("riskThreshold", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("scrollEnabled", new TableInfo.Column("scrollEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("scrollDirectionFilter", new TableInfo.Column("scrollDirectionFilter", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("scrollScoreWeight", new TableInfo.Column("scrollScoreWeight", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("scrollHardTriggerEventsPerMin", new TableInfo.Column("scrollHardTriggerEventsPerMin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("unlockBurstEnabled", new TableInfo.Column("unlockBurstEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("unlockBurstThreshold", new TableInfo.Column("unlockBurstThreshold", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("unlockBurstWindowSeconds", new TableInfo.Column("unlockBurstWindowSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("maxScreenOnStreakMinutes", new TableInfo.Column("maxScreenOnStreakMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("showUrgentCall", new TableInfo.Column("showUrgentCall", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("showUrgentCallReset", new TableInfo.Column("showUrgentCallReset", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("emergencyUnlockEnabled", new TableInfo.Column("emergencyUnlockEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("scheduleEnabled", new TableInfo.Column("scheduleEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("scheduleHour", new TableInfo.Column("scheduleHour", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("scheduleMinute", new TableInfo.Column("scheduleMinute", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("scheduleDaysMask", new TableInfo.Column("scheduleDaysMask", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("locationEnabled", new TableInfo.Column("locationEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("locationLatitude", new TableInfo.Column("locationLatitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("locationLongitude", new TableInfo.Column("locationLongitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("locationRadiusMeters", new TableInfo.Column("locationRadiusMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("locationAltitudeEnabled", new TableInfo.Column("locationAltitudeEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("locationAltitudeMeters", new TableInfo.Column("locationAltitudeMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("locationAltitudeMarginMeters", new TableInfo.Column("locationAltitudeMarginMeters", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("requireBothTimeAndLocation", new TableInfo.Column("requireBothTimeAndLocation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("isEnabled", new TableInfo.Column("isEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("disableAppSwitch", new TableInfo.Column("disableAppSwitch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("disableReopen", new TableInfo.Column("disableReopen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("disableSession", new TableInfo.Column("disableSession", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("disableScroll", new TableInfo.Column("disableScroll", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("disableDaily", new TableInfo.Column("disableDaily", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("disableStreak", new TableInfo.Column("disableStreak", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("disableUnlock", new TableInfo.Column("disableUnlock", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("disableCombined", new TableInfo.Column("disableCombined", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("allowListModeEnabled", new TableInfo.Column("allowListModeEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("allowListPackages", new TableInfo.Column("allowListPackages", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("baselineJson", new TableInfo.Column("baselineJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("baselineAtMs", new TableInfo.Column("baselineAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("learningStartJson", new TableInfo.Column("learningStartJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("scheduleStartMin", new TableInfo.Column("scheduleStartMin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("scheduleEndMin", new TableInfo.Column("scheduleEndMin", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("durationMode", new TableInfo.Column("durationMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("relapseWindowMinutes", new TableInfo.Column("relapseWindowMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("calmResetMinutes", new TableInfo.Column("calmResetMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("hopEnabled", new TableInfo.Column("hopEnabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("hopDistinctApps", new TableInfo.Column("hopDistinctApps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("hopWindowSeconds", new TableInfo.Column("hopWindowSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("disableHop", new TableInfo.Column("disableHop", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("scrollWindowMinutes", new TableInfo.Column("scrollWindowMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("keepCountersAfterPopup", new TableInfo.Column("keepCountersAfterPopup", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("allowedDuringBlock", new TableInfo.Column("allowedDuringBlock", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("tasksMode", new TableInfo.Column("tasksMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("learningAnchorAtMs", new TableInfo.Column("learningAnchorAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPresets.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPresets = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPresets = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPresets = new TableInfo("presets", _columnsPresets, _foreignKeysPresets, _indicesPresets);
        final TableInfo _existingPresets = TableInfo.read(db, "presets");
        if (!_infoPresets.equals(_existingPresets)) {
          return new RoomOpenHelper.ValidationResult(false, "presets(com.telrero.data.Preset).\n"
                  + " Expected:\n" + _infoPresets + "\n"
                  + " Found:\n" + _existingPresets);
        }
        // presetId is the only column expected with notNull false, matching its missing NOT NULL
        // in the CREATE statement. A difference in nullability alone is enough to fail validation.
        final HashMap<String, TableInfo.Column> _columnsCalibrationFeedback = new HashMap<String, TableInfo.Column>(8);
        _columnsCalibrationFeedback.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalibrationFeedback.put("triggerReason", new TableInfo.Column("triggerReason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalibrationFeedback.put("feedback", new TableInfo.Column("feedback", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalibrationFeedback.put("disableRequested", new TableInfo.Column("disableRequested", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalibrationFeedback.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalibrationFeedback.put("presetId", new TableInfo.Column("presetId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalibrationFeedback.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalibrationFeedback.put("calibrationStartedAtMs", new TableInfo.Column("calibrationStartedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCalibrationFeedback = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCalibrationFeedback = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCalibrationFeedback = new TableInfo("calibration_feedback", _columnsCalibrationFeedback, _foreignKeysCalibrationFeedback, _indicesCalibrationFeedback);
        final TableInfo _existingCalibrationFeedback = TableInfo.read(db, "calibration_feedback");
        if (!_infoCalibrationFeedback.equals(_existingCalibrationFeedback)) {
          return new RoomOpenHelper.ValidationResult(false, "calibration_feedback(com.telrero.data.db.CalibrationFeedback).\n"
                  + " Expected:\n" + _infoCalibrationFeedback + "\n"
                  + " Found:\n" + _existingCalibrationFeedback);
        }
        // Sixteen columns, six of them expected nullable. id sits at key position 1; AUTOINCREMENT
        // is not part of what TableInfo.Column describes.
        final HashMap<String, TableInfo.Column> _columnsInterventionLog = new HashMap<String, TableInfo.Column>(16);
        _columnsInterventionLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterventionLog.put("startedAtMs", new TableInfo.Column("startedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterventionLog.put("endedAtMs", new TableInfo.Column("endedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterventionLog.put("presetId", new TableInfo.Column("presetId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterventionLog.put("reason", new TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterventionLog.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterventionLog.put("packageName", new TableInfo.Column("packageName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterventionLog.put("observedValue", new TableInfo.Column("observedValue", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterventionLog.put("thresholdValue", new TableInfo.Column("thresholdValue", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterventionLog.put("cooldownSeconds", new TableInfo.Column("cooldownSeconds", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterventionLog.put("feedback", new TableInfo.Column("feedback", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterventionLog.put("feedbackWeight", new TableInfo.Column("feedbackWeight", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterventionLog.put("intent", new TableInfo.Column("intent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterventionLog.put("outcome", new TableInfo.Column("outcome", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterventionLog.put("returnedAfterMs", new TableInfo.Column("returnedAfterMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsInterventionLog.put("contextJson", new TableInfo.Column("contextJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysInterventionLog = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesInterventionLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoInterventionLog = new TableInfo("intervention_log", _columnsInterventionLog, _foreignKeysInterventionLog, _indicesInterventionLog);
        final TableInfo _existingInterventionLog = TableInfo.read(db, "intervention_log");
        if (!_infoInterventionLog.equals(_existingInterventionLog)) {
          return new RoomOpenHelper.ValidationResult(false, "intervention_log(com.telrero.data.db.InterventionLog).\n"
                  + " Expected:\n" + _infoInterventionLog + "\n"
                  + " Found:\n" + _existingInterventionLog);
        }
        // Five columns, all expected not null, with id as the single key column.
        final HashMap<String, TableInfo.Column> _columnsBlockTasks = new HashMap<String, TableInfo.Column>(5);
        _columnsBlockTasks.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlockTasks.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlockTasks.put("createdAtMs", new TableInfo.Column("createdAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlockTasks.put("completedAtMs", new TableInfo.Column("completedAtMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBlockTasks.put("creditedBlockId", new TableInfo.Column("creditedBlockId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBlockTasks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBlockTasks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBlockTasks = new TableInfo("block_tasks", _columnsBlockTasks, _foreignKeysBlockTasks, _indicesBlockTasks);
        final TableInfo _existingBlockTasks = TableInfo.read(db, "block_tasks");
        if (!_infoBlockTasks.equals(_existingBlockTasks)) {
          return new RoomOpenHelper.ValidationResult(false, "block_tasks(com.telrero.data.db.BlockTask).\n"
                  + " Expected:\n" + _infoBlockTasks + "\n"
                  + " Found:\n" + _existingBlockTasks);
        }
        // Reached only after all five tables matched. The message is null because there is nothing
        // to report.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "5b39f04f30a2c1aec87b5355a2b80412", "b879f445bc1af3538abffd2e3bee8d6d");
    // The file name comes from the builder configuration, and the callback is the RoomOpenHelper
    // above. Every create, upgrade, downgrade and open of the file therefore goes through the
    // delegate's methods.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory taken from the configuration decides which SQLite helper implementation is used.
    // This method only returns the helper; the file is opened later, on the first
    // getWritableDatabase or getReadableDatabase call.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The tracker reports changes only for the tables named here. A new table has to be added here
    // as well as in createAllTables, dropAllTables and clearAllTables.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "daily_stats","presets","calibration_feedback","intervention_log","block_tasks");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries,
    // because the deletes, the checkpoint and VACUUM below can take a long time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All five deletes share one transaction: either every table is emptied or, if a DELETE
      // throws, none is. DELETE leaves the tables in place, and the AUTOINCREMENT counters in
      // sqlite_sequence keep their values.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `daily_stats`");
      _db.execSQL("DELETE FROM `presets`");
      _db.execSQL("DELETE FROM `calibration_feedback`");
      _db.execSQL("DELETE FROM `intervention_log`");
      _db.execSQL("DELETE FROM `block_tasks`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs in finally so the transaction is closed even when a DELETE throws. The
      // checkpoint and VACUUM then run outside it.
      super.endTransaction();
      // A full WAL checkpoint moves pending pages into the main file before VACUUM. The returned
      // cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If this method was called inside an outer
      // transaction, endTransaction above closed only the inner level, so VACUUM is skipped and
      // the file keeps its size.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports needing. Room
    // checks this map so that a converter a DAO depends on but the builder never received is
    // caught when the database is set up.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DailyStatsDao.class, DailyStatsDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(PresetDao.class, PresetDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CalibrationFeedbackDao.class, CalibrationFeedbackDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(InterventionLogDao.class, InterventionLogDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BlockTaskDao.class, BlockTaskDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto migrations are declared, so no specs are required and the set stays empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // The list is empty, so any upgrade from an older version must come from migrations given to
    // the builder or from destructive fallback.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public DailyStatsDao dailyStatsDao() {
    // Double-checked lazy creation. The volatile read skips locking once the DAO exists, and the
    // second null check inside the lock makes a thread that lost the race reuse the first thread's
    // instance, leaving one DailyStatsDao_Impl per database object.
    if (_dailyStatsDao != null) {
      return _dailyStatsDao;
    } else {
      synchronized(this) {
        if(_dailyStatsDao == null) {
          _dailyStatsDao = new DailyStatsDao_Impl(this);
        }
        return _dailyStatsDao;
      }
    }
  }

  @Override
  public PresetDao presetDao() {
    // Same double-checked pattern as dailyStatsDao. All five accessors lock on this object, so
    // building one DAO briefly blocks a first call to any other accessor.
    if (_presetDao != null) {
      return _presetDao;
    } else {
      synchronized(this) {
        if(_presetDao == null) {
          _presetDao = new PresetDao_Impl(this);
        }
        return _presetDao;
      }
    }
  }

  @Override
  public CalibrationFeedbackDao calibrationFeedbackDao() {
    // Holds the lock only until the first CalibrationFeedbackDao_Impl is stored; later calls
    // return through the unlocked check above.
    if (_calibrationFeedbackDao != null) {
      return _calibrationFeedbackDao;
    } else {
      synchronized(this) {
        if(_calibrationFeedbackDao == null) {
          _calibrationFeedbackDao = new CalibrationFeedbackDao_Impl(this);
        }
        return _calibrationFeedbackDao;
      }
    }
  }

  @Override
  public InterventionLogDao interventionLogDao() {
    // The InterventionLogDao_Impl is created with this database, so its queries run on the
    // connection that onOpen stored in mDatabase.
    if (_interventionLogDao != null) {
      return _interventionLogDao;
    } else {
      synchronized(this) {
        if(_interventionLogDao == null) {
          _interventionLogDao = new InterventionLogDao_Impl(this);
        }
        return _interventionLogDao;
      }
    }
  }

  @Override
  public BlockTaskDao blockTaskDao() {
    // Follows the same rule as the other accessors: BlockTaskDao_Impl is built at most once per
    // database object and then returned directly on every later call.
    if (_blockTaskDao != null) {
      return _blockTaskDao;
    } else {
      synchronized(this) {
        if(_blockTaskDao == null) {
          _blockTaskDao = new BlockTaskDao_Impl(this);
        }
        return _blockTaskDao;
      }
    }
  }
}
