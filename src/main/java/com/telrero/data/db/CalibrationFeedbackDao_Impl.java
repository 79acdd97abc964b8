/*
 * Records calibration feedback rows and answers counting and lookup queries over them through
 * Room. insert writes one row inside a transaction. The count and list methods are one-shot reads
 * that filter by trigger reason, feedback, preset, the source value ('CALIBRATION' or 'NORMAL')
 * and the calibration start time, while getAll returns a Flow that re-queries whenever
 * calibration_feedback changes. Full rows are built by the private cursor converter, which mirrors
 * the adapter's encoding of disableRequested as 1 or 0 and of presetId as NULL or text.
 */
package com.telrero.data.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * Room data access for the calibration_feedback table, in the form Room 2.6 generates: one
 * method per CalibrationFeedbackDao method, with the SQL of its @Query. An id of 0 is inserted
 * as NULL, so SQLite assigns the next one.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CalibrationFeedbackDao_Impl implements CalibrationFeedbackDao {
  // Shared by every method: it runs reads, wraps inserts in transactions and signals table changes
  // to the getAll Flow.
  private final RoomDatabase __db;

  // Reused by each insert call; bind indices must follow the column order in its SQL.
  private final EntityInsertionAdapter<CalibrationFeedback> __insertionAdapterOfCalibrationFeedback;

  public CalibrationFeedbackDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCalibrationFeedback = new EntityInsertionAdapter<CalibrationFeedback>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT makes an insert whose non-zero id already exists fail with a constraint error
        // rather than replace the stored row.
        return "INSERT OR ABORT INTO `calibration_feedback` (`id`,`triggerReason`,`feedback`,`disableRequested`,`timestamp`,`presetId`,`source`,`calibrationStartedAtMs`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CalibrationFeedback entity) {
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getTriggerReason());
        statement.bindString(3, entity.getFeedback());
        // The Boolean is stored as an integer, true as 1 and false as 0; the converter reads any
        // nonzero value back as true.
        final int _tmpDisableRequested = entity.getDisableRequested() ? 1 : 0;
        statement.bindLong(4, _tmpDisableRequested);
        statement.bindLong(5, entity.getTimestamp());
        // presetId is the one nullable field, so it gets an explicit NULL; every other value is
        // bound directly.
        if (entity.getPresetId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPresetId());
        }
        // source is bound as given; the queries compare it to the literals 'CALIBRATION' and
        // 'NORMAL'.
        statement.bindString(7, entity.getSource());
        statement.bindLong(8, entity.getCalibrationStartedAtMs());
      }
    };
  }

  // Returns nothing, so callers get no row id back from an insert.
  @Override
  public Object insert(final CalibrationFeedback feedback, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // If the insert aborts, the exception leaves before setTransactionSuccessful, and
          // endTransaction in finally rolls back.
          __insertionAdapterOfCalibrationFeedback.insert(feedback);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object countByReason(final String reason, final Continuation<? super Integer> $completion) {
    // Counts every row with this trigger reason, whatever its preset, source or calibration run.
    final String _sql = "SELECT COUNT(*) FROM calibration_feedback WHERE triggerReason = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, reason);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Reads run with the transaction flag off; the cancellation signal lets a cancelled caller
    // stop the query.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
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
  public Object countByReasonAndFeedback(final String reason, final String feedback, final Continuation<? super Integer> $completion) {
    // Both values must match; for example, rows with the same reason but a different feedback
    // string are left out.
    final String _sql = "SELECT COUNT(*) FROM calibration_feedback WHERE triggerReason = ? AND feedback = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, reason);
    _argIndex = 2;
    _statement.bindString(_argIndex, feedback);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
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
  public Object countCalibrationFeedback(final String presetId, final String reason, final String feedback, final long calibrationStartedAtMs, final Continuation<? super Integer> $completion) {
    // Counts only rows from one calibration run: source must be 'CALIBRATION' and
    // calibrationStartedAtMs must equal the given start, so identical feedback from an earlier run
    // or from NORMAL use is left out. Rows with a NULL presetId never match presetId = ?.
    final String _sql = "SELECT COUNT(*) FROM calibration_feedback WHERE presetId = ? AND triggerReason = ? AND feedback = ? AND calibrationStartedAtMs = ? AND source = 'CALIBRATION'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, presetId);
    _argIndex = 2;
    _statement.bindString(_argIndex, reason);
    _argIndex = 3;
    _statement.bindString(_argIndex, feedback);
    _argIndex = 4;
    // The run start is bound as a long, matching how insert stores calibrationStartedAtMs.
    _statement.bindLong(_argIndex, calibrationStartedAtMs);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final int _tmp;
            _tmp = _cursor.getInt(0);
            _result = _tmp;
          } else {
            _result = 0;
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
  public Object getCalibrationPresetIds(final long calibrationStartedAtMs, final Continuation<? super List<String>> $completion) {
    // Lists each preset that received calibration feedback in the given run, once each because of
    // DISTINCT, and skips rows without a preset.
    final String _sql = "SELECT DISTINCT presetId FROM calibration_feedback WHERE calibrationStartedAtMs = ? AND source = 'CALIBRATION' AND presetId IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, calibrationStartedAtMs);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
            _result.add(_item);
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
  public Object getRecentNormalFeedback(final String presetId, final String reason, final int limit, final Continuation<? super List<CalibrationFeedback>> $completion) {
    // Returns up to limit NORMAL rows for this preset and reason, newest first; with limit 5 and
    // eight matching rows, the five latest come back.
    final String _sql = "SELECT * FROM calibration_feedback WHERE presetId = ? AND source = 'NORMAL' AND triggerReason = ? ORDER BY timestamp DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, presetId);
    _argIndex = 2;
    _statement.bindString(_argIndex, reason);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CalibrationFeedback>>() {
      @Override
      @NonNull
      public List<CalibrationFeedback> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is sized to the cursor's row count, which LIMIT caps.
          final List<CalibrationFeedback> _result = new ArrayList<CalibrationFeedback>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_comTelreroDataDbCalibrationFeedback(_cursor));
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
  public Flow<List<CalibrationFeedback>> getAll() {
    // Every row, newest first; the Flow re-runs the query after each write to
    // calibration_feedback.
    final String _sql = "SELECT * FROM calibration_feedback ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"calibration_feedback"}, new Callable<List<CalibrationFeedback>>() {
      @Override
      @NonNull
      public List<CalibrationFeedback> call() throws Exception {
        // The cursor is closed after each run, but the statement is kept for the next re-run and
        // released only in finalize.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<CalibrationFeedback> _result = new ArrayList<CalibrationFeedback>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_comTelreroDataDbCalibrationFeedback(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled query once this Callable is garbage collected, since the Flow may
        // re-run it until then.
        _statement.release();
      }
    });
  }

  @Override
  public Object getLatestForReason(final String reason, final Continuation<? super CalibrationFeedback> $completion) {
    // Fetches the newest row for the reason by timestamp, or null when the reason has no rows.
    final String _sql = "SELECT * FROM calibration_feedback WHERE triggerReason = ? ORDER BY timestamp DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, reason);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<CalibrationFeedback>() {
      @Override
      @Nullable
      public CalibrationFeedback call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final CalibrationFeedback _result;
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_comTelreroDataDbCalibrationFeedback(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Cursor and statement are both freed after the single read, whether or not mapping
          // throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Maps the cursor's current row; columns are looked up by name, so SELECT * order does not matter.
  @NonNull
  private CalibrationFeedback __entityCursorConverter_comTelreroDataDbCalibrationFeedback(@NonNull final Cursor _cursor) {
    // getColumnIndexOrThrow fails at once if a column is missing from the result.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfTriggerReason = CursorUtil.getColumnIndexOrThrow(_cursor, "triggerReason");
    final int _cursorIndexOfFeedback = CursorUtil.getColumnIndexOrThrow(_cursor, "feedback");
    final int _cursorIndexOfDisableRequested = CursorUtil.getColumnIndexOrThrow(_cursor, "disableRequested");
    final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
    final int _cursorIndexOfPresetId = CursorUtil.getColumnIndexOrThrow(_cursor, "presetId");
    final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "source");
    final int _cursorIndexOfCalibrationStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "calibrationStartedAtMs");
    final CalibrationFeedback _entity;
    final long _tmpId;
    _tmpId = _cursor.getLong(_cursorIndexOfId);
    final String _tmpTriggerReason;
    _tmpTriggerReason = _cursor.getString(_cursorIndexOfTriggerReason);
    final String _tmpFeedback;
    _tmpFeedback = _cursor.getString(_cursorIndexOfFeedback);
    final boolean _tmpDisableRequested;
    final int _tmpDisableRequested_1;
    _tmpDisableRequested_1 = _cursor.getInt(_cursorIndexOfDisableRequested);
    // Any nonzero integer becomes true, so a stored value other than 1 still reads as a requested
    // disable.
    _tmpDisableRequested = _tmpDisableRequested_1 != 0;
    final long _tmpTimestamp;
    _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
    final String _tmpPresetId;
    // A NULL presetId stays null instead of being read as a string, keeping the distinction insert
    // made.
    if (_cursor.isNull(_cursorIndexOfPresetId)) {
      _tmpPresetId = null;
    } else {
      _tmpPresetId = _cursor.getString(_cursorIndexOfPresetId);
    }
    final String _tmpSource;
    _tmpSource = _cursor.getString(_cursorIndexOfSource);
    final long _tmpCalibrationStartedAtMs;
    _tmpCalibrationStartedAtMs = _cursor.getLong(_cursorIndexOfCalibrationStartedAtMs);
    // Arguments follow the CalibrationFeedback constructor order: id, triggerReason, feedback,
    // disableRequested, timestamp, presetId, source, calibrationStartedAtMs.
    _entity = new CalibrationFeedback(_tmpId,_tmpTriggerReason,_tmpFeedback,_tmpDisableRequested,_tmpTimestamp,_tmpPresetId,_tmpSource,_tmpCalibrationStartedAtMs);
    return _entity;
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // An empty list, since the Boolean is handled inline as an integer and all other fields map
    // straight to SQLite types.
    return Collections.emptyList();
  }
}
