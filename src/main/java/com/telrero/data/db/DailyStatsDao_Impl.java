/*
 * Reads and writes rows of daily_stats through the RoomDatabase passed to the constructor. The
 * constructor prepares one insertion adapter and two reusable statements, one for the lock-count
 * update and one for the delete. Each suspend method wraps its work in a Callable that
 * CoroutinesRoom runs off the caller's thread, and each write opens and closes its own
 * transaction. Every read goes through the private row converter, which turns the cursor's current
 * row into a DailyStats. getRecentDays returns a Flow that reruns its query whenever daily_stats
 * changes; the other reads answer once.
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
import androidx.room.SharedSQLiteStatement;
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
 * Room data access for the daily_stats table, in the form Room 2.6 generates: one method per
 * DailyStatsDao method, with the SQL of its @Query.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DailyStatsDao_Impl implements DailyStatsDao {
  // Shared by every method; the insertion adapter and both shared statements compile their SQL
  // against this database.
  private final RoomDatabase __db;

  // Holds one compiled INSERT OR REPLACE and rebinds it for each entity, so repeated upserts do
  // not parse the SQL again.
  private final EntityInsertionAdapter<DailyStats> __insertionAdapterOfDailyStats;

  // A SharedSQLiteStatement hands out its cached compiled statement when that statement is free,
  // and a new one when it is already in use; every acquire must be matched by a release.
  private final SharedSQLiteStatement __preparedStmtOfIncrementLockCount;

  // Follows the same acquire and release contract as the lock-count statement above.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThan;

  public DailyStatsDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDailyStats = new EntityInsertionAdapter<DailyStats>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, a new row that collides with a stored row on the primary key or a
        // unique column makes SQLite delete the stored row first, so all nine columns come from
        // the passed object and none survive from the old row.
        return "INSERT OR REPLACE INTO `daily_stats` (`date`,`lockCount`,`switchCount`,`screenOnMinutes`,`topAppsJson`,`loopsBroken`,`fastReturns`,`longestSessionMinutes`,`interventionCount`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DailyStats entity) {
        // Bind indexes follow the column list above, 1 to 9; reordering one side without the other
        // writes values into the wrong columns.
        statement.bindString(1, entity.getDate());
        statement.bindLong(2, entity.getLockCount());
        statement.bindLong(3, entity.getSwitchCount());
        statement.bindLong(4, entity.getScreenOnMinutes());
        statement.bindString(5, entity.getTopAppsJson());
        statement.bindLong(6, entity.getLoopsBroken());
        statement.bindLong(7, entity.getFastReturns());
        statement.bindLong(8, entity.getLongestSessionMinutes());
        statement.bindLong(9, entity.getInterventionCount());
      }
    };
    this.__preparedStmtOfIncrementLockCount = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // lockCount + 1 is evaluated inside SQLite, so two increments for the same date both take
        // effect instead of one overwriting the other.
        final String _query = "UPDATE daily_stats SET lockCount = lockCount + 1 WHERE date = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM daily_stats WHERE date < ?";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final DailyStats stats, final Continuation<? super Unit> $completion) {
    // true runs the block on Room's transaction executor. The explicit begin, success mark and end
    // decide the commit: if insert throws, endTransaction runs without the success mark and the
    // write is rolled back.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfDailyStats.insert(stats);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getByDate(final String date, final Continuation<? super DailyStats> $completion) {
    final String _sql = "SELECT * FROM daily_stats WHERE date = ?";
    // The second argument is the number of bind slots, here 1; the pooled query object is handed
    // back by release in the finally block after this single read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, date);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DailyStats>() {
      @Override
      @Nullable
      public DailyStats call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final DailyStats _result;
          // Only the first matching row is read; when no row has this date the result is null, not
          // an exception.
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_comTelreroDataDbDailyStats(_cursor);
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
  public Flow<List<DailyStats>> getRecentDays(final int limit) {
    // Ordering compares the stored text of date, so newest-first holds only when every date string
    // sorts like the calendar, as a zero-padded year-month-day form does; an unpadded day 9 would
    // sort after 10.
    final String _sql = "SELECT * FROM daily_stats ORDER BY date DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // The table-name array tells Room which table's changes rerun this Callable, so every write to
    // daily_stats makes the Flow emit a freshly read list and call() may run many times.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"daily_stats"}, new Callable<List<DailyStats>>() {
      @Override
      @NonNull
      public List<DailyStats> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getCount sizes the list up front. An empty table or a limit of 0 gives an empty list,
          // and SQLite treats a negative limit as no upper bound.
          final List<DailyStats> _result = new ArrayList<DailyStats>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_comTelreroDataDbDailyStats(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement cannot be released after one run because later emissions rebind nothing and
      // reuse it; it returns to the pool only when this Callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object getRecentDaysOnce(final int limit, final Continuation<? super List<DailyStats>> $completion) {
    // Same query and ordering as getRecentDays, but answered once, so the statement is released
    // right after the read.
    final String _sql = "SELECT * FROM daily_stats ORDER BY date DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<DailyStats>>() {
      @Override
      @NonNull
      public List<DailyStats> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<DailyStats> _result = new ArrayList<DailyStats>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_comTelreroDataDbDailyStats(_cursor));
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
  public Object incrementLockCount(final String date, final Continuation<? super Unit> $completion) {
    // Touches only an existing row: if no row has this date the UPDATE changes zero rows and
    // inserts nothing, and the affected-row count is discarded, so a row for the date has to exist
    // first, for example through upsert.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is released in the outer finally, so it returns to the pool even when
        // execution or the commit throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfIncrementLockCount.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, date);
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
          __preparedStmtOfIncrementLockCount.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteOlderThan(final String cutoffDate, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThan.acquire();
        int _argIndex = 1;
        // date < ? compares text, so the same sorting precondition as in getRecentDays applies;
        // the row for the cutoff date itself is kept and only strictly earlier strings are
        // deleted.
        _stmt.bindString(_argIndex, cutoffDate);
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
          __preparedStmtOfDeleteOlderThan.release(_stmt);
        }
      }
    }, $completion);
  }

  // Maps the cursor's current row; columns are looked up by name, so SELECT * order does not matter.
  @NonNull
  private DailyStats __entityCursorConverter_comTelreroDataDbDailyStats(@NonNull final Cursor _cursor) {
    // Indices are looked up by name on every call, which means once per row in the list queries;
    // an absent column makes getColumnIndexOrThrow throw IllegalArgumentException.
    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
    final int _cursorIndexOfLockCount = CursorUtil.getColumnIndexOrThrow(_cursor, "lockCount");
    final int _cursorIndexOfSwitchCount = CursorUtil.getColumnIndexOrThrow(_cursor, "switchCount");
    final int _cursorIndexOfScreenOnMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "screenOnMinutes");
    final int _cursorIndexOfTopAppsJson = CursorUtil.getColumnIndexOrThrow(_cursor, "topAppsJson");
    final int _cursorIndexOfLoopsBroken = CursorUtil.getColumnIndexOrThrow(_cursor, "loopsBroken");
    final int _cursorIndexOfFastReturns = CursorUtil.getColumnIndexOrThrow(_cursor, "fastReturns");
    final int _cursorIndexOfLongestSessionMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "longestSessionMinutes");
    final int _cursorIndexOfInterventionCount = CursorUtil.getColumnIndexOrThrow(_cursor, "interventionCount");
    final DailyStats _entity;
    final String _tmpDate;
    // The two text columns pass straight into the constructor, and the seven counters are read as
    // int.
    _tmpDate = _cursor.getString(_cursorIndexOfDate);
    final int _tmpLockCount;
    _tmpLockCount = _cursor.getInt(_cursorIndexOfLockCount);
    final int _tmpSwitchCount;
    _tmpSwitchCount = _cursor.getInt(_cursorIndexOfSwitchCount);
    final int _tmpScreenOnMinutes;
    _tmpScreenOnMinutes = _cursor.getInt(_cursorIndexOfScreenOnMinutes);
    final String _tmpTopAppsJson;
    _tmpTopAppsJson = _cursor.getString(_cursorIndexOfTopAppsJson);
    final int _tmpLoopsBroken;
    _tmpLoopsBroken = _cursor.getInt(_cursorIndexOfLoopsBroken);
    final int _tmpFastReturns;
    _tmpFastReturns = _cursor.getInt(_cursorIndexOfFastReturns);
    final int _tmpLongestSessionMinutes;
    _tmpLongestSessionMinutes = _cursor.getInt(_cursorIndexOfLongestSessionMinutes);
    final int _tmpInterventionCount;
    _tmpInterventionCount = _cursor.getInt(_cursorIndexOfInterventionCount);
    _entity = new DailyStats(_tmpDate,_tmpLockCount,_tmpSwitchCount,_tmpScreenOnMinutes,_tmpTopAppsJson,_tmpLoopsBroken,_tmpFastReturns,_tmpLongestSessionMinutes,_tmpInterventionCount);
    return _entity;
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Room asks for this list; an empty list means the mapping needs no type converter classes.
    return Collections.emptyList();
  }
}
