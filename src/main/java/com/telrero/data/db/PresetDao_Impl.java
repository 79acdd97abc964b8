/*
 * Stores and queries Preset rows in the presets table through the RoomDatabase given to the
 * constructor. There are two write paths: adapters that take a whole Preset, where upsert rewrites
 * every column and delete matches on id alone, and reusable single-column UPDATE statements, most
 * of which change every row at once. Each write commits in its own transaction, so a sequence such
 * as clearing the default flag and then upserting a new default is two separate commits. All reads
 * pass through one row converter that turns 0/1 integers back into booleans and the mode text back
 * into an AppMode. getAllPresets returns a Flow that reruns after any change to presets; the other
 * reads answer once.
 */
package com.telrero.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telrero.data.AppMode;
import com.telrero.data.Preset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * Room data access for the presets table, in the form Room 2.6 generates: one method per
 * PresetDao method, the SQL of its @Query, and the 69 columns that AppDatabase_Impl creates.
 * mode is stored as the AppMode constant's name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PresetDao_Impl implements PresetDao {
  // Shared by the adapters, the eight shared statements and every query below.
  private final RoomDatabase __db;

  // Rebinds one compiled INSERT OR REPLACE for each Preset passed to upsert.
  private final EntityInsertionAdapter<Preset> __insertionAdapterOfPreset;

  // Binds only the id of the Preset it receives, so deletion depends on nothing else in the
  // object.
  private final EntityDeletionOrUpdateAdapter<Preset> __deletionAdapterOfPreset;

  // Each SharedSQLiteStatement field caches one compiled statement; acquire returns it while it is
  // free, or a new one while it is in use, and release gives it back.
  private final SharedSQLiteStatement __preparedStmtOfSetEnabled;

  // Holds an UPDATE with no WHERE clause, so it affects every row in the table.
  private final SharedSQLiteStatement __preparedStmtOfDisableAllPresets;

  // Holds an UPDATE with no WHERE clause that resets the default flag on every row.
  private final SharedSQLiteStatement __preparedStmtOfClearDefaultFlag;

  // This field and the three below it each overwrite one column in every row with a single bound
  // value.
  private final SharedSQLiteStatement __preparedStmtOfSetMaxScreenOnMinutesDailyAll;

  private final SharedSQLiteStatement __preparedStmtOfSetShowUrgentCallAll;

  private final SharedSQLiteStatement __preparedStmtOfSetShowUrgentCallResetAll;

  private final SharedSQLiteStatement __preparedStmtOfSetEmergencyUnlockEnabledAll;

  public PresetDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPreset = new EntityInsertionAdapter<Preset>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Sixty-nine columns and sixty-nine placeholders; a column added to Preset must appear
        // here, in bind() at the matching index and in the row converter, or the write fails or
        // shifts values into neighbouring columns.
        return "INSERT OR REPLACE INTO `presets` (`id`,`name`,`priority`,`isDefault`,`mode`,`switchThreshold`,`switchWindowMinutes`,`minAppDwellSeconds`,`reopenCount`,`reopenWindowSeconds`,`cooldownSeconds`,`escalationEnabled`,`escalationMultiplier`,`escalationMaxSeconds`,`sessionThresholdMinutes`,`maxScreenOnMinutesDaily`,`riskThreshold`,`scrollEnabled`,`scrollDirectionFilter`,`scrollScoreWeight`,`scrollHardTriggerEventsPerMin`,`unlockBurstEnabled`,`unlockBurstThreshold`,`unlockBurstWindowSeconds`,`maxScreenOnStreakMinutes`,`showUrgentCall`,`showUrgentCallReset`,`emergencyUnlockEnabled`,`scheduleEnabled`,`scheduleHour`,`scheduleMinute`,`scheduleDaysMask`,`locationEnabled`,`locationLatitude`,`locationLongitude`,`locationRadiusMeters`,`locationAltitudeEnabled`,`locationAltitudeMeters`,`locationAltitudeMarginMeters`,`requireBothTimeAndLocation`,`isEnabled`,`disableAppSwitch`,`disableReopen`,`disableSession`,`disableScroll`,`disableDaily`,`disableStreak`,`disableUnlock`,`disableCombined`,`allowListModeEnabled`,`allowListPackages`,`baselineJson`,`baselineAtMs`,`learningStartJson`,`scheduleStartMin`,`scheduleEndMin`,`durationMode`,`relapseWindowMinutes`,`calmResetMinutes`,`hopEnabled`,`hopDistinctApps`,`hopWindowSeconds`,`disableHop`,`scrollWindowMinutes`,`keepCountersAfterPopup`,`allowedDuringBlock`,`tasksMode`,`learningAnchorAtMs`,`createdAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Preset entity) {
        // Bind indexes are 1-based and must follow the column list above one for one; for example,
        // index 5 is mode and index 69 is createdAt.
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindLong(3, entity.getPriority());
        // SQLite has no boolean type, so every boolean is written as 1 or 0; the converter reads
        // any nonzero value back as true.
        final int _tmpIsDefault = entity.isDefault() ? 1 : 0;
        statement.bindLong(4, _tmpIsDefault);
        // mode is stored as text through the switch below, so a change to the converter's strings
        // would strand rows written earlier.
        statement.bindString(5, __AppMode_enumToString(entity.getMode()));
        statement.bindLong(6, entity.getSwitchThreshold());
        statement.bindLong(7, entity.getSwitchWindowMinutes());
        statement.bindLong(8, entity.getMinAppDwellSeconds());
        statement.bindLong(9, entity.getReopenCount());
        statement.bindLong(10, entity.getReopenWindowSeconds());
        statement.bindLong(11, entity.getCooldownSeconds());
        final int _tmpEscalationEnabled = entity.getEscalationEnabled() ? 1 : 0;
        statement.bindLong(12, _tmpEscalationEnabled);
        // float values go in through bindDouble; widening float to double is exact, so getFloat in
        // the converter returns the same float, e.g. 1.5f is stored as 1.5 and read back as 1.5f.
        statement.bindDouble(13, entity.getEscalationMultiplier());
        statement.bindLong(14, entity.getEscalationMaxSeconds());
        statement.bindLong(15, entity.getSessionThresholdMinutes());
        statement.bindLong(16, entity.getMaxScreenOnMinutesDaily());
        statement.bindDouble(17, entity.getRiskThreshold());
        final int _tmpScrollEnabled = entity.getScrollEnabled() ? 1 : 0;
        statement.bindLong(18, _tmpScrollEnabled);
        statement.bindString(19, entity.getScrollDirectionFilter());
        statement.bindDouble(20, entity.getScrollScoreWeight());
        statement.bindLong(21, entity.getScrollHardTriggerEventsPerMin());
        final int _tmpUnlockBurstEnabled = entity.getUnlockBurstEnabled() ? 1 : 0;
        statement.bindLong(22, _tmpUnlockBurstEnabled);
        statement.bindLong(23, entity.getUnlockBurstThreshold());
        statement.bindLong(24, entity.getUnlockBurstWindowSeconds());
        statement.bindLong(25, entity.getMaxScreenOnStreakMinutes());
        final int _tmpShowUrgentCall = entity.getShowUrgentCall() ? 1 : 0;
        statement.bindLong(26, _tmpShowUrgentCall);
        final int _tmpShowUrgentCallReset = entity.getShowUrgentCallReset() ? 1 : 0;
        statement.bindLong(27, _tmpShowUrgentCallReset);
        final int _tmpEmergencyUnlockEnabled = entity.getEmergencyUnlockEnabled() ? 1 : 0;
        statement.bindLong(28, _tmpEmergencyUnlockEnabled);
        final int _tmpScheduleEnabled = entity.getScheduleEnabled() ? 1 : 0;
        statement.bindLong(29, _tmpScheduleEnabled);
        statement.bindLong(30, entity.getScheduleHour());
        statement.bindLong(31, entity.getScheduleMinute());
        statement.bindLong(32, entity.getScheduleDaysMask());
        final int _tmpLocationEnabled = entity.getLocationEnabled() ? 1 : 0;
        statement.bindLong(33, _tmpLocationEnabled);
        // Latitude, longitude and altitude are double in the entity and keep full double
        // precision, while radius and margin are float and follow the float round trip noted
        // above.
        statement.bindDouble(34, entity.getLocationLatitude());
        statement.bindDouble(35, entity.getLocationLongitude());
        statement.bindDouble(36, entity.getLocationRadiusMeters());
        final int _tmpLocationAltitudeEnabled = entity.getLocationAltitudeEnabled() ? 1 : 0;
        statement.bindLong(37, _tmpLocationAltitudeEnabled);
        statement.bindDouble(38, entity.getLocationAltitudeMeters());
        statement.bindDouble(39, entity.getLocationAltitudeMarginMeters());
        final int _tmpRequireBothTimeAndLocation = entity.getRequireBothTimeAndLocation() ? 1 : 0;
        statement.bindLong(40, _tmpRequireBothTimeAndLocation);
        final int _tmpIsEnabled = entity.isEnabled() ? 1 : 0;
        statement.bindLong(41, _tmpIsEnabled);
        final int _tmpDisableAppSwitch = entity.getDisableAppSwitch() ? 1 : 0;
        statement.bindLong(42, _tmpDisableAppSwitch);
        final int _tmpDisableReopen = entity.getDisableReopen() ? 1 : 0;
        statement.bindLong(43, _tmpDisableReopen);
        final int _tmpDisableSession = entity.getDisableSession() ? 1 : 0;
        statement.bindLong(44, _tmpDisableSession);
        final int _tmpDisableScroll = entity.getDisableScroll() ? 1 : 0;
        statement.bindLong(45, _tmpDisableScroll);
        final int _tmpDisableDaily = entity.getDisableDaily() ? 1 : 0;
        statement.bindLong(46, _tmpDisableDaily);
        final int _tmpDisableStreak = entity.getDisableStreak() ? 1 : 0;
        statement.bindLong(47, _tmpDisableStreak);
        final int _tmpDisableUnlock = entity.getDisableUnlock() ? 1 : 0;
        statement.bindLong(48, _tmpDisableUnlock);
        final int _tmpDisableCombined = entity.getDisableCombined() ? 1 : 0;
        statement.bindLong(49, _tmpDisableCombined);
        final int _tmpAllowListModeEnabled = entity.getAllowListModeEnabled() ? 1 : 0;
        statement.bindLong(50, _tmpAllowListModeEnabled);
        statement.bindString(51, entity.getAllowListPackages());
        statement.bindString(52, entity.getBaselineJson());
        // baselineAtMs, learningAnchorAtMs and createdAt are long values bound with bindLong and
        // read back with getLong, so no millisecond value is truncated to int.
        statement.bindLong(53, entity.getBaselineAtMs());
        statement.bindString(54, entity.getLearningStartJson());
        statement.bindLong(55, entity.getScheduleStartMin());
        statement.bindLong(56, entity.getScheduleEndMin());
        statement.bindString(57, entity.getDurationMode());
        statement.bindLong(58, entity.getRelapseWindowMinutes());
        statement.bindLong(59, entity.getCalmResetMinutes());
        final int _tmpHopEnabled = entity.getHopEnabled() ? 1 : 0;
        statement.bindLong(60, _tmpHopEnabled);
        statement.bindLong(61, entity.getHopDistinctApps());
        statement.bindLong(62, entity.getHopWindowSeconds());
        final int _tmpDisableHop = entity.getDisableHop() ? 1 : 0;
        statement.bindLong(63, _tmpDisableHop);
        statement.bindLong(64, entity.getScrollWindowMinutes());
        final int _tmpKeepCountersAfterPopup = entity.getKeepCountersAfterPopup() ? 1 : 0;
        statement.bindLong(65, _tmpKeepCountersAfterPopup);
        statement.bindString(66, entity.getAllowedDuringBlock());
        statement.bindString(67, entity.getTasksMode());
        statement.bindLong(68, entity.getLearningAnchorAtMs());
        statement.bindLong(69, entity.getCreatedAt());
      }
    };
    // UPDATE and DELETE share this adapter type; here it is used only for deletion.
    this.__deletionAdapterOfPreset = new EntityDeletionOrUpdateAdapter<Preset>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Only the primary key is bound, so a Preset whose other fields differ from the stored row
        // still deletes that row.
        return "DELETE FROM `presets` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Preset entity) {
        statement.bindString(1, entity.getId());
      }
    };
    this.__preparedStmtOfSetEnabled = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The first placeholder is the flag and the second is the id, which matches the bind order
        // in setEnabled.
        final String _query = "UPDATE presets SET isEnabled = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDisableAllPresets = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // No WHERE clause: every preset is disabled in one statement, whatever its current value.
        final String _query = "UPDATE presets SET isEnabled = 0";
        return _query;
      }
    };
    this.__preparedStmtOfClearDefaultFlag = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // No WHERE clause: after this runs, no row has isDefault set until one is written again
        // with the flag.
        final String _query = "UPDATE presets SET isDefault = 0";
        return _query;
      }
    };
    this.__preparedStmtOfSetMaxScreenOnMinutesDailyAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets the same daily limit on every row, overwriting any per-preset value.
        final String _query = "UPDATE presets SET maxScreenOnMinutesDaily = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetShowUrgentCallAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets one flag value across all presets.
        final String _query = "UPDATE presets SET showUrgentCall = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetShowUrgentCallResetAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets one flag value across all presets.
        final String _query = "UPDATE presets SET showUrgentCallReset = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetEmergencyUnlockEnabledAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets one flag value across all presets.
        final String _query = "UPDATE presets SET emergencyUnlockEnabled = ?";
        return _query;
      }
    };
  }

  @Override
  public Flow<List<Preset>> getAllPresets() {
    // No ORDER BY, so rows come in whatever order SQLite returns them; a caller that needs
    // priority order has to sort the list.
    final String _sql = "SELECT * FROM presets";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Listing presets makes any write to that table rerun the Callable and emit a fresh list,
    // including writes from the bulk UPDATE methods below.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"presets"}, new Callable<List<Preset>>() {
      @Override
      @NonNull
      public List<Preset> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // An empty table gives an empty list, not null.
          final List<Preset> _result = new ArrayList<Preset>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_comTelreroDataPreset(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement has no bind arguments but is reused on every rerun, so it returns to the
      // pool only when the Callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getAllOnce(final Continuation<? super List<Preset>> $completion) {
    // Same query as getAllPresets, run once; the statement is released in the finally block right
    // after the read.
    final String _sql = "SELECT * FROM presets";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Preset>>() {
      @Override
      @NonNull
      public List<Preset> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<Preset> _result = new ArrayList<Preset>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_comTelreroDataPreset(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getById(final String id, final Continuation<? super Preset> $completion) {
    // LIMIT 1 stops the scan at the first match; an unknown id gives null.
    final String _sql = "SELECT * FROM presets WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Preset>() {
      @Override
      @Nullable
      public Preset call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Preset _result;
          // moveToFirst is false on an empty result, which produces the null branch below.
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_comTelreroDataPreset(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsert(final Preset preset, final Continuation<? super Unit> $completion) {
    // INSERT OR REPLACE rewrites the whole row from this object, so a Preset read before a later
    // single-column update such as setEnabled will write the old value back.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The insert and the commit share one transaction; if binding or inserting throws,
          // endTransaction runs without the success mark and nothing is written.
          __insertionAdapterOfPreset.insert(preset);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final Preset preset, final Continuation<? super Unit> $completion) {
    // Runs on Room's transaction executor like the other writes, with its own explicit transaction
    // inside.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle returns the number of rows deleted, which is discarded here; an id that is not
          // stored deletes nothing and raises no error.
          __deletionAdapterOfPreset.handle(preset);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object setEnabled(final String id, final boolean enabled, final Continuation<? super Unit> $completion) {
    // An id with no stored row makes the UPDATE change zero rows without reporting it.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetEnabled.acquire();
        int _argIndex = 1;
        // true becomes 1 and false 0, the same encoding the insertion adapter writes.
        final int _tmp = enabled ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        // Index 2 is the id in the WHERE clause, after the flag at index 1.
        _argIndex = 2;
        _stmt.bindString(_argIndex, id);
        // The statement is bound before the transaction starts and released in the outer finally
        // after commit or rollback.
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetEnabled.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object disableAllPresets(final Continuation<? super Unit> $completion) {
    // Disables every row, including the default preset, in one statement.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // This statement has no placeholders, so nothing is bound before it runs.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDisableAllPresets.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDisableAllPresets.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object clearDefaultFlag(final Continuation<? super Unit> $completion) {
    // Clears the flag on every row; to mark a new default, this call and an upsert with the flag
    // set are two separate transactions.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearDefaultFlag.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearDefaultFlag.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getDefaultPreset(final Continuation<? super Preset> $completion) {
    // No ORDER BY with LIMIT 1: if several rows have isDefault = 1, SQLite picks which one comes
    // back; with none flagged the result is null.
    final String _sql = "SELECT * FROM presets WHERE isDefault = 1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Preset>() {
      @Override
      @Nullable
      public Preset call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Preset _result;
          // Only the first row is converted; any further flagged rows are ignored.
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_comTelreroDataPreset(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Applies the same value to every preset; no range check is made here, so 0 or a negative number
  // is stored as given.
  @Override
  public Object setMaxScreenOnMinutesDailyAll(final int minutes, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetMaxScreenOnMinutesDailyAll.acquire();
        int _argIndex = 1;
        // The int is widened to a long for binding and read back with getInt in the converter.
        _stmt.bindLong(_argIndex, minutes);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetMaxScreenOnMinutesDailyAll.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object setShowUrgentCallAll(final boolean enabled, final Continuation<? super Unit> $completion) {
    // Writes the flag to every row in one transaction.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetShowUrgentCallAll.acquire();
        int _argIndex = 1;
        // The boolean parameter is bound as 1 or 0, matching the encoding the converter expects.
        final int _tmp = enabled ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetShowUrgentCallAll.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object setShowUrgentCallResetAll(final boolean enabled, final Continuation<? super Unit> $completion) {
    // Writes the flag to every row in one transaction.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetShowUrgentCallResetAll.acquire();
        int _argIndex = 1;
        // Bound as 1 or 0, like the other boolean columns.
        final int _tmp = enabled ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetShowUrgentCallResetAll.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object setEmergencyUnlockEnabledAll(final boolean enabled, final Continuation<? super Unit> $completion) {
    // Writes the flag to every row in one transaction.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetEmergencyUnlockEnabledAll.acquire();
        int _argIndex = 1;
        // Bound as 1 or 0, like the other boolean columns.
        final int _tmp = enabled ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetEmergencyUnlockEnabledAll.release(_stmt);
        }
      }
    }, $completion);
  }

  // Maps the cursor's current row; columns are looked up by name, so SELECT * order does not matter.
  @NonNull
  private Preset __entityCursorConverter_comTelreroDataPreset(@NonNull final Cursor _cursor) {
    // Each of the 69 indices is resolved by name on every call, which means once per row for list
    // queries; an absent column makes getColumnIndexOrThrow throw IllegalArgumentException and
    // fails the whole read.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "priority");
    final int _cursorIndexOfIsDefault = CursorUtil.getColumnIndexOrThrow(_cursor, "isDefault");
    final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
    final int _cursorIndexOfSwitchThreshold = CursorUtil.getColumnIndexOrThrow(_cursor, "switchThreshold");
    final int _cursorIndexOfSwitchWindowMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "switchWindowMinutes");
    final int _cursorIndexOfMinAppDwellSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "minAppDwellSeconds");
    final int _cursorIndexOfReopenCount = CursorUtil.getColumnIndexOrThrow(_cursor, "reopenCount");
    final int _cursorIndexOfReopenWindowSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "reopenWindowSeconds");
    final int _cursorIndexOfCooldownSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "cooldownSeconds");
    final int _cursorIndexOfEscalationEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "escalationEnabled");
    final int _cursorIndexOfEscalationMultiplier = CursorUtil.getColumnIndexOrThrow(_cursor, "escalationMultiplier");
    final int _cursorIndexOfEscalationMaxSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "escalationMaxSeconds");
    final int _cursorIndexOfSessionThresholdMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionThresholdMinutes");
    final int _cursorIndexOfMaxScreenOnMinutesDaily = CursorUtil.getColumnIndexOrThrow(_cursor, "maxScreenOnMinutesDaily");
    final int _cursorIndexOfRiskThreshold = CursorUtil.getColumnIndexOrThrow(_cursor, "riskThreshold");
    final int _cursorIndexOfScrollEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "scrollEnabled");
    final int _cursorIndexOfScrollDirectionFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "scrollDirectionFilter");
    final int _cursorIndexOfScrollScoreWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "scrollScoreWeight");
    final int _cursorIndexOfScrollHardTriggerEventsPerMin = CursorUtil.getColumnIndexOrThrow(_cursor, "scrollHardTriggerEventsPerMin");
    final int _cursorIndexOfUnlockBurstEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "unlockBurstEnabled");
    final int _cursorIndexOfUnlockBurstThreshold = CursorUtil.getColumnIndexOrThrow(_cursor, "unlockBurstThreshold");
    final int _cursorIndexOfUnlockBurstWindowSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "unlockBurstWindowSeconds");
    final int _cursorIndexOfMaxScreenOnStreakMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "maxScreenOnStreakMinutes");
    final int _cursorIndexOfShowUrgentCall = CursorUtil.getColumnIndexOrThrow(_cursor, "showUrgentCall");
    final int _cursorIndexOfShowUrgentCallReset = CursorUtil.getColumnIndexOrThrow(_cursor, "showUrgentCallReset");
    final int _cursorIndexOfEmergencyUnlockEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "emergencyUnlockEnabled");
    final int _cursorIndexOfScheduleEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduleEnabled");
    final int _cursorIndexOfScheduleHour = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduleHour");
    final int _cursorIndexOfScheduleMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduleMinute");
    final int _cursorIndexOfScheduleDaysMask = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduleDaysMask");
    final int _cursorIndexOfLocationEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "locationEnabled");
    final int _cursorIndexOfLocationLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "locationLatitude");
    final int _cursorIndexOfLocationLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "locationLongitude");
    final int _cursorIndexOfLocationRadiusMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "locationRadiusMeters");
    final int _cursorIndexOfLocationAltitudeEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "locationAltitudeEnabled");
    final int _cursorIndexOfLocationAltitudeMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "locationAltitudeMeters");
    final int _cursorIndexOfLocationAltitudeMarginMeters = CursorUtil.getColumnIndexOrThrow(_cursor, "locationAltitudeMarginMeters");
    final int _cursorIndexOfRequireBothTimeAndLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "requireBothTimeAndLocation");
    final int _cursorIndexOfIsEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "isEnabled");
    final int _cursorIndexOfDisableAppSwitch = CursorUtil.getColumnIndexOrThrow(_cursor, "disableAppSwitch");
    final int _cursorIndexOfDisableReopen = CursorUtil.getColumnIndexOrThrow(_cursor, "disableReopen");
    final int _cursorIndexOfDisableSession = CursorUtil.getColumnIndexOrThrow(_cursor, "disableSession");
    final int _cursorIndexOfDisableScroll = CursorUtil.getColumnIndexOrThrow(_cursor, "disableScroll");
    final int _cursorIndexOfDisableDaily = CursorUtil.getColumnIndexOrThrow(_cursor, "disableDaily");
    final int _cursorIndexOfDisableStreak = CursorUtil.getColumnIndexOrThrow(_cursor, "disableStreak");
    final int _cursorIndexOfDisableUnlock = CursorUtil.getColumnIndexOrThrow(_cursor, "disableUnlock");
    final int _cursorIndexOfDisableCombined = CursorUtil.getColumnIndexOrThrow(_cursor, "disableCombined");
    final int _cursorIndexOfAllowListModeEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "allowListModeEnabled");
    final int _cursorIndexOfAllowListPackages = CursorUtil.getColumnIndexOrThrow(_cursor, "allowListPackages");
    final int _cursorIndexOfBaselineJson = CursorUtil.getColumnIndexOrThrow(_cursor, "baselineJson");
    final int _cursorIndexOfBaselineAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "baselineAtMs");
    final int _cursorIndexOfLearningStartJson = CursorUtil.getColumnIndexOrThrow(_cursor, "learningStartJson");
    final int _cursorIndexOfScheduleStartMin = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduleStartMin");
    final int _cursorIndexOfScheduleEndMin = CursorUtil.getColumnIndexOrThrow(_cursor, "scheduleEndMin");
    final int _cursorIndexOfDurationMode = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMode");
    final int _cursorIndexOfRelapseWindowMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "relapseWindowMinutes");
    final int _cursorIndexOfCalmResetMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "calmResetMinutes");
    final int _cursorIndexOfHopEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "hopEnabled");
    final int _cursorIndexOfHopDistinctApps = CursorUtil.getColumnIndexOrThrow(_cursor, "hopDistinctApps");
    final int _cursorIndexOfHopWindowSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "hopWindowSeconds");
    final int _cursorIndexOfDisableHop = CursorUtil.getColumnIndexOrThrow(_cursor, "disableHop");
    final int _cursorIndexOfScrollWindowMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "scrollWindowMinutes");
    final int _cursorIndexOfKeepCountersAfterPopup = CursorUtil.getColumnIndexOrThrow(_cursor, "keepCountersAfterPopup");
    final int _cursorIndexOfAllowedDuringBlock = CursorUtil.getColumnIndexOrThrow(_cursor, "allowedDuringBlock");
    final int _cursorIndexOfTasksMode = CursorUtil.getColumnIndexOrThrow(_cursor, "tasksMode");
    final int _cursorIndexOfLearningAnchorAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "learningAnchorAtMs");
    final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
    final Preset _entity;
    final String _tmpId;
    _tmpId = _cursor.getString(_cursorIndexOfId);
    final String _tmpName;
    _tmpName = _cursor.getString(_cursorIndexOfName);
    final int _tmpPriority;
    // priority is read as int; the converter does not sort by it, so list order still comes from
    // SQLite.
    _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
    final boolean _tmpIsDefault;
    final int _tmpIsDefault_1;
    // The stored integer is read first and then compared with 0, so a value of 2 or -1 also reads
    // as true.
    _tmpIsDefault_1 = _cursor.getInt(_cursorIndexOfIsDefault);
    _tmpIsDefault = _tmpIsDefault_1 != 0;
    final AppMode _tmpMode;
    // An unrecognized stored string makes __AppMode_stringToEnum throw, which aborts the whole
    // list in getAllPresets or getAllOnce, not just that row.
    _tmpMode = __AppMode_stringToEnum(_cursor.getString(_cursorIndexOfMode));
    final int _tmpSwitchThreshold;
    _tmpSwitchThreshold = _cursor.getInt(_cursorIndexOfSwitchThreshold);
    final int _tmpSwitchWindowMinutes;
    _tmpSwitchWindowMinutes = _cursor.getInt(_cursorIndexOfSwitchWindowMinutes);
    final int _tmpMinAppDwellSeconds;
    _tmpMinAppDwellSeconds = _cursor.getInt(_cursorIndexOfMinAppDwellSeconds);
    final int _tmpReopenCount;
    _tmpReopenCount = _cursor.getInt(_cursorIndexOfReopenCount);
    final int _tmpReopenWindowSeconds;
    _tmpReopenWindowSeconds = _cursor.getInt(_cursorIndexOfReopenWindowSeconds);
    final int _tmpCooldownSeconds;
    _tmpCooldownSeconds = _cursor.getInt(_cursorIndexOfCooldownSeconds);
    final boolean _tmpEscalationEnabled;
    final int _tmpEscalationEnabled_1;
    _tmpEscalationEnabled_1 = _cursor.getInt(_cursorIndexOfEscalationEnabled);
    _tmpEscalationEnabled = _tmpEscalationEnabled_1 != 0;
    final float _tmpEscalationMultiplier;
    // REAL columns read into float fields go through getFloat, which narrows the stored double;
    // values first written from a float return unchanged, e.g. 0.1f.
    _tmpEscalationMultiplier = _cursor.getFloat(_cursorIndexOfEscalationMultiplier);
    final int _tmpEscalationMaxSeconds;
    _tmpEscalationMaxSeconds = _cursor.getInt(_cursorIndexOfEscalationMaxSeconds);
    final int _tmpSessionThresholdMinutes;
    _tmpSessionThresholdMinutes = _cursor.getInt(_cursorIndexOfSessionThresholdMinutes);
    final int _tmpMaxScreenOnMinutesDaily;
    _tmpMaxScreenOnMinutesDaily = _cursor.getInt(_cursorIndexOfMaxScreenOnMinutesDaily);
    final float _tmpRiskThreshold;
    _tmpRiskThreshold = _cursor.getFloat(_cursorIndexOfRiskThreshold);
    final boolean _tmpScrollEnabled;
    final int _tmpScrollEnabled_1;
    _tmpScrollEnabled_1 = _cursor.getInt(_cursorIndexOfScrollEnabled);
    _tmpScrollEnabled = _tmpScrollEnabled_1 != 0;
    final String _tmpScrollDirectionFilter;
    // Text columns such as the scroll filter, the JSON blobs, the package list and the mode
    // strings are passed to the constructor as read, without parsing here.
    _tmpScrollDirectionFilter = _cursor.getString(_cursorIndexOfScrollDirectionFilter);
    final float _tmpScrollScoreWeight;
    _tmpScrollScoreWeight = _cursor.getFloat(_cursorIndexOfScrollScoreWeight);
    final int _tmpScrollHardTriggerEventsPerMin;
    _tmpScrollHardTriggerEventsPerMin = _cursor.getInt(_cursorIndexOfScrollHardTriggerEventsPerMin);
    final boolean _tmpUnlockBurstEnabled;
    final int _tmpUnlockBurstEnabled_1;
    _tmpUnlockBurstEnabled_1 = _cursor.getInt(_cursorIndexOfUnlockBurstEnabled);
    _tmpUnlockBurstEnabled = _tmpUnlockBurstEnabled_1 != 0;
    final int _tmpUnlockBurstThreshold;
    _tmpUnlockBurstThreshold = _cursor.getInt(_cursorIndexOfUnlockBurstThreshold);
    final int _tmpUnlockBurstWindowSeconds;
    _tmpUnlockBurstWindowSeconds = _cursor.getInt(_cursorIndexOfUnlockBurstWindowSeconds);
    final int _tmpMaxScreenOnStreakMinutes;
    _tmpMaxScreenOnStreakMinutes = _cursor.getInt(_cursorIndexOfMaxScreenOnStreakMinutes);
    final boolean _tmpShowUrgentCall;
    final int _tmpShowUrgentCall_1;
    _tmpShowUrgentCall_1 = _cursor.getInt(_cursorIndexOfShowUrgentCall);
    _tmpShowUrgentCall = _tmpShowUrgentCall_1 != 0;
    final boolean _tmpShowUrgentCallReset;
    final int _tmpShowUrgentCallReset_1;
    _tmpShowUrgentCallReset_1 = _cursor.getInt(_cursorIndexOfShowUrgentCallReset);
    _tmpShowUrgentCallReset = _tmpShowUrgentCallReset_1 != 0;
    final boolean _tmpEmergencyUnlockEnabled;
    final int _tmpEmergencyUnlockEnabled_1;
    _tmpEmergencyUnlockEnabled_1 = _cursor.getInt(_cursorIndexOfEmergencyUnlockEnabled);
    _tmpEmergencyUnlockEnabled = _tmpEmergencyUnlockEnabled_1 != 0;
    final boolean _tmpScheduleEnabled;
    final int _tmpScheduleEnabled_1;
    _tmpScheduleEnabled_1 = _cursor.getInt(_cursorIndexOfScheduleEnabled);
    _tmpScheduleEnabled = _tmpScheduleEnabled_1 != 0;
    final int _tmpScheduleHour;
    _tmpScheduleHour = _cursor.getInt(_cursorIndexOfScheduleHour);
    final int _tmpScheduleMinute;
    _tmpScheduleMinute = _cursor.getInt(_cursorIndexOfScheduleMinute);
    final int _tmpScheduleDaysMask;
    _tmpScheduleDaysMask = _cursor.getInt(_cursorIndexOfScheduleDaysMask);
    final boolean _tmpLocationEnabled;
    final int _tmpLocationEnabled_1;
    _tmpLocationEnabled_1 = _cursor.getInt(_cursorIndexOfLocationEnabled);
    _tmpLocationEnabled = _tmpLocationEnabled_1 != 0;
    final double _tmpLocationLatitude;
    // Coordinates read with getDouble keep the precision they were written with.
    _tmpLocationLatitude = _cursor.getDouble(_cursorIndexOfLocationLatitude);
    final double _tmpLocationLongitude;
    _tmpLocationLongitude = _cursor.getDouble(_cursorIndexOfLocationLongitude);
    final float _tmpLocationRadiusMeters;
    _tmpLocationRadiusMeters = _cursor.getFloat(_cursorIndexOfLocationRadiusMeters);
    final boolean _tmpLocationAltitudeEnabled;
    final int _tmpLocationAltitudeEnabled_1;
    _tmpLocationAltitudeEnabled_1 = _cursor.getInt(_cursorIndexOfLocationAltitudeEnabled);
    _tmpLocationAltitudeEnabled = _tmpLocationAltitudeEnabled_1 != 0;
    final double _tmpLocationAltitudeMeters;
    _tmpLocationAltitudeMeters = _cursor.getDouble(_cursorIndexOfLocationAltitudeMeters);
    final float _tmpLocationAltitudeMarginMeters;
    _tmpLocationAltitudeMarginMeters = _cursor.getFloat(_cursorIndexOfLocationAltitudeMarginMeters);
    final boolean _tmpRequireBothTimeAndLocation;
    final int _tmpRequireBothTimeAndLocation_1;
    _tmpRequireBothTimeAndLocation_1 = _cursor.getInt(_cursorIndexOfRequireBothTimeAndLocation);
    _tmpRequireBothTimeAndLocation = _tmpRequireBothTimeAndLocation_1 != 0;
    final boolean _tmpIsEnabled;
    final int _tmpIsEnabled_1;
    _tmpIsEnabled_1 = _cursor.getInt(_cursorIndexOfIsEnabled);
    _tmpIsEnabled = _tmpIsEnabled_1 != 0;
    final boolean _tmpDisableAppSwitch;
    final int _tmpDisableAppSwitch_1;
    _tmpDisableAppSwitch_1 = _cursor.getInt(_cursorIndexOfDisableAppSwitch);
    _tmpDisableAppSwitch = _tmpDisableAppSwitch_1 != 0;
    final boolean _tmpDisableReopen;
    final int _tmpDisableReopen_1;
    _tmpDisableReopen_1 = _cursor.getInt(_cursorIndexOfDisableReopen);
    _tmpDisableReopen = _tmpDisableReopen_1 != 0;
    final boolean _tmpDisableSession;
    final int _tmpDisableSession_1;
    _tmpDisableSession_1 = _cursor.getInt(_cursorIndexOfDisableSession);
    _tmpDisableSession = _tmpDisableSession_1 != 0;
    final boolean _tmpDisableScroll;
    final int _tmpDisableScroll_1;
    _tmpDisableScroll_1 = _cursor.getInt(_cursorIndexOfDisableScroll);
    _tmpDisableScroll = _tmpDisableScroll_1 != 0;
    final boolean _tmpDisableDaily;
    final int _tmpDisableDaily_1;
    _tmpDisableDaily_1 = _cursor.getInt(_cursorIndexOfDisableDaily);
    _tmpDisableDaily = _tmpDisableDaily_1 != 0;
    final boolean _tmpDisableStreak;
    final int _tmpDisableStreak_1;
    _tmpDisableStreak_1 = _cursor.getInt(_cursorIndexOfDisableStreak);
    _tmpDisableStreak = _tmpDisableStreak_1 != 0;
    final boolean _tmpDisableUnlock;
    final int _tmpDisableUnlock_1;
    _tmpDisableUnlock_1 = _cursor.getInt(_cursorIndexOfDisableUnlock);
    _tmpDisableUnlock = _tmpDisableUnlock_1 != 0;
    final boolean _tmpDisableCombined;
    final int _tmpDisableCombined_1;
    _tmpDisableCombined_1 = _cursor.getInt(_cursorIndexOfDisableCombined);
    _tmpDisableCombined = _tmpDisableCombined_1 != 0;
    final boolean _tmpAllowListModeEnabled;
    final int _tmpAllowListModeEnabled_1;
    _tmpAllowListModeEnabled_1 = _cursor.getInt(_cursorIndexOfAllowListModeEnabled);
    _tmpAllowListModeEnabled = _tmpAllowListModeEnabled_1 != 0;
    final String _tmpAllowListPackages;
    _tmpAllowListPackages = _cursor.getString(_cursorIndexOfAllowListPackages);
    final String _tmpBaselineJson;
    _tmpBaselineJson = _cursor.getString(_cursorIndexOfBaselineJson);
    final long _tmpBaselineAtMs;
    // getLong keeps the full 64-bit millisecond value written by bindLong.
    _tmpBaselineAtMs = _cursor.getLong(_cursorIndexOfBaselineAtMs);
    final String _tmpLearningStartJson;
    _tmpLearningStartJson = _cursor.getString(_cursorIndexOfLearningStartJson);
    final int _tmpScheduleStartMin;
    _tmpScheduleStartMin = _cursor.getInt(_cursorIndexOfScheduleStartMin);
    final int _tmpScheduleEndMin;
    _tmpScheduleEndMin = _cursor.getInt(_cursorIndexOfScheduleEndMin);
    final String _tmpDurationMode;
    _tmpDurationMode = _cursor.getString(_cursorIndexOfDurationMode);
    final int _tmpRelapseWindowMinutes;
    _tmpRelapseWindowMinutes = _cursor.getInt(_cursorIndexOfRelapseWindowMinutes);
    final int _tmpCalmResetMinutes;
    _tmpCalmResetMinutes = _cursor.getInt(_cursorIndexOfCalmResetMinutes);
    final boolean _tmpHopEnabled;
    final int _tmpHopEnabled_1;
    _tmpHopEnabled_1 = _cursor.getInt(_cursorIndexOfHopEnabled);
    _tmpHopEnabled = _tmpHopEnabled_1 != 0;
    final int _tmpHopDistinctApps;
    _tmpHopDistinctApps = _cursor.getInt(_cursorIndexOfHopDistinctApps);
    final int _tmpHopWindowSeconds;
    _tmpHopWindowSeconds = _cursor.getInt(_cursorIndexOfHopWindowSeconds);
    final boolean _tmpDisableHop;
    final int _tmpDisableHop_1;
    _tmpDisableHop_1 = _cursor.getInt(_cursorIndexOfDisableHop);
    _tmpDisableHop = _tmpDisableHop_1 != 0;
    final int _tmpScrollWindowMinutes;
    _tmpScrollWindowMinutes = _cursor.getInt(_cursorIndexOfScrollWindowMinutes);
    final boolean _tmpKeepCountersAfterPopup;
    final int _tmpKeepCountersAfterPopup_1;
    _tmpKeepCountersAfterPopup_1 = _cursor.getInt(_cursorIndexOfKeepCountersAfterPopup);
    _tmpKeepCountersAfterPopup = _tmpKeepCountersAfterPopup_1 != 0;
    final String _tmpAllowedDuringBlock;
    _tmpAllowedDuringBlock = _cursor.getString(_cursorIndexOfAllowedDuringBlock);
    final String _tmpTasksMode;
    _tmpTasksMode = _cursor.getString(_cursorIndexOfTasksMode);
    final long _tmpLearningAnchorAtMs;
    _tmpLearningAnchorAtMs = _cursor.getLong(_cursorIndexOfLearningAnchorAtMs);
    final long _tmpCreatedAt;
    _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
    // Arguments are positional and must match the Preset constructor's parameter order; two
    // adjacent fields of the same type swapped here would compile and silently exchange values.
    _entity = new Preset(_tmpId,_tmpName,_tmpPriority,_tmpIsDefault,_tmpMode,_tmpSwitchThreshold,_tmpSwitchWindowMinutes,_tmpMinAppDwellSeconds,_tmpReopenCount,_tmpReopenWindowSeconds,_tmpCooldownSeconds,_tmpEscalationEnabled,_tmpEscalationMultiplier,_tmpEscalationMaxSeconds,_tmpSessionThresholdMinutes,_tmpMaxScreenOnMinutesDaily,_tmpRiskThreshold,_tmpScrollEnabled,_tmpScrollDirectionFilter,_tmpScrollScoreWeight,_tmpScrollHardTriggerEventsPerMin,_tmpUnlockBurstEnabled,_tmpUnlockBurstThreshold,_tmpUnlockBurstWindowSeconds,_tmpMaxScreenOnStreakMinutes,_tmpShowUrgentCall,_tmpShowUrgentCallReset,_tmpEmergencyUnlockEnabled,_tmpScheduleEnabled,_tmpScheduleHour,_tmpScheduleMinute,_tmpScheduleDaysMask,_tmpLocationEnabled,_tmpLocationLatitude,_tmpLocationLongitude,_tmpLocationRadiusMeters,_tmpLocationAltitudeEnabled,_tmpLocationAltitudeMeters,_tmpLocationAltitudeMarginMeters,_tmpRequireBothTimeAndLocation,_tmpIsEnabled,_tmpDisableAppSwitch,_tmpDisableReopen,_tmpDisableSession,_tmpDisableScroll,_tmpDisableDaily,_tmpDisableStreak,_tmpDisableUnlock,_tmpDisableCombined,_tmpAllowListModeEnabled,_tmpAllowListPackages,_tmpBaselineJson,_tmpBaselineAtMs,_tmpLearningStartJson,_tmpScheduleStartMin,_tmpScheduleEndMin,_tmpDurationMode,_tmpRelapseWindowMinutes,_tmpCalmResetMinutes,_tmpHopEnabled,_tmpHopDistinctApps,_tmpHopWindowSeconds,_tmpDisableHop,_tmpScrollWindowMinutes,_tmpKeepCountersAfterPopup,_tmpAllowedDuringBlock,_tmpTasksMode,_tmpLearningAnchorAtMs,_tmpCreatedAt);
    return _entity;
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Room asks for this list; an empty list means the enum mapping uses the private switches
    // below instead of a type converter class.
    return Collections.emptyList();
  }

  @NonNull
  private String __AppMode_enumToString(@NonNull final AppMode _value) {
    // The strings equal the AppMode constant names; any AppMode value without a case here reaches
    // default and throws, so writing that value fails before the insert runs.
    switch (_value) {
      case NORMAL: return "NORMAL";
      case FOCUS: return "FOCUS";
      case OUTDOOR: return "OUTDOOR";
      default: throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
    }
  }

  @NonNull
  private AppMode __AppMode_stringToEnum(@NonNull final String _value) {
    // This switch is the exact inverse of the one above; matching is case-sensitive, so stored
    // text such as "focus" reaches default and throws.
    switch (_value) {
      case "NORMAL": return AppMode.NORMAL;
      case "FOCUS": return AppMode.FOCUS;
      case "OUTDOOR": return AppMode.OUTDOOR;
      default: throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
    }
  }
}
