/*
 * Stores and reads block task rows through Room. A task counts as open while completedAtMs is 0
 * and as completed once completedAtMs holds a positive timestamp. The writes (upsert, delete,
 * deleteCompletedOlderThan) run through CoroutinesRoom.execute with the transaction flag set and
 * wrap their statement in a transaction. The one-shot reads return through the coroutine
 * continuation, while observeOpen and observeRecent return Flows that re-run their query whenever
 * block_tasks changes. Every row becomes a BlockTask through the one private cursor converter, and
 * each pooled query or shared statement is released once its work ends.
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
 * Room data access for the block_tasks table, in the form Room 2.6 generates: one method per
 * BlockTaskDao method, with the SQL of its @Query. An id of 0 is inserted as NULL, so SQLite
 * assigns the next one.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BlockTaskDao_Impl implements BlockTaskDao {
  // Shared by every method here: it runs queries and transactions and tracks which tables a write
  // invalidates, which is what wakes the observing Flows.
  private final RoomDatabase __db;

  // Compiled from createQuery and reused across upsert calls; its bind order must match the column
  // list in that SQL.
  private final EntityInsertionAdapter<BlockTask> __insertionAdapterOfBlockTask;

  // Shared statements are compiled once and handed out by acquire; each acquire is paired with a
  // release in a finally block so the statement can be reused.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteCompletedOlderThan;


  public BlockTaskDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBlockTask = new EntityInsertionAdapter<BlockTask>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR REPLACE, an upsert whose id already exists removes the old row and inserts the
        // new one, so passing id 5 overwrites task 5 instead of failing.
        return "INSERT OR REPLACE INTO `block_tasks` (`id`,`title`,`createdAtMs`,`completedAtMs`,`creditedBlockId`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final BlockTask entity) {
        // Indices 1 to 5 follow the column list above; the timestamps and creditedBlockId are
        // bound as plain longs, so this adapter never writes NULL into them.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getTitle());
        statement.bindLong(3, entity.getCreatedAtMs());
        statement.bindLong(4, entity.getCompletedAtMs());
        statement.bindLong(5, entity.getCreditedBlockId());
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM block_tasks WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteCompletedOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only completed tasks are removed, and the bound is strict: with cutoffMs 1000, a task
        // completed at 999 goes, one completed at 1000 stays, and open tasks with completedAtMs 0
        // are never touched.
        final String _query = "DELETE FROM block_tasks WHERE completedAtMs > 0 AND completedAtMs < ?";
        return _query;
      }
    };
  }

  @Override
  public Flow<List<BlockTask>> observeOpen() {
    final String _sql = "SELECT * FROM block_tasks WHERE completedAtMs = 0 ORDER BY createdAtMs DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The Callable re-runs each time block_tasks is invalidated, so collectors get a fresh full
    // list after every write to that table.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"block_tasks"}, new Callable<List<BlockTask>>() {
      @Override
      @NonNull
      public List<BlockTask> call() throws Exception {
        // Only the cursor is closed per run; the statement stays acquired because later re-runs
        // use it again.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<BlockTask> _result = new ArrayList<BlockTask>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_comTelreroDataDbBlockTask(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is given back only when this Callable is finalized, since the Flow may
        // re-run it until then.
        _statement.release();
      }
    });
  }

  @Override
  public Object getOpen(final Continuation<? super List<BlockTask>> $completion) {
    final String _sql = "SELECT * FROM block_tasks WHERE completedAtMs = 0 ORDER BY createdAtMs DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets a cancelled coroutine abort the query while it is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<BlockTask>>() {
      @Override
      @NonNull
      public List<BlockTask> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<BlockTask> _result = new ArrayList<BlockTask>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_comTelreroDataDbBlockTask(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
          // A one-shot read releases its pooled query straight after the single run.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsert(final BlockTask task, final Continuation<? super Long> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // insertAndReturnId yields the row id SQLite used: for a new task with id 0 that is the
        // freshly assigned id, for a replaced task it is the id that was passed in.
        __db.beginTransaction();
        try {
          final Long _result = __insertionAdapterOfBlockTask.insertAndReturnId(task);
          // Marking success before endTransaction commits the insert; if insertAndReturnId throws,
          // endTransaction in finally rolls it back.
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final long id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The inner finally ends the transaction and the outer finally returns the statement, so a
        // failed delete still frees it for the next caller.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        try {
          __db.beginTransaction();
          try {
            // An id with no row deletes nothing and raises no error; the affected-row count is
            // dropped.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteCompletedOlderThan(final long cutoffMs, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCompletedOlderThan.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, cutoffMs);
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
          __preparedStmtOfDeleteCompletedOlderThan.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getById(final long id, final Continuation<? super BlockTask> $completion) {
    // Looks up one task by id; the result is null when no row matches.
    final String _sql = "SELECT * FROM block_tasks WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<BlockTask>() {
      @Override
      @Nullable
      public BlockTask call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final BlockTask _result;
          // Only the first row is read; an empty cursor gives null.
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverter_comTelreroDataDbBlockTask(_cursor);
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
  public Flow<List<BlockTask>> observeRecent() {
    // Completed tasks, most recently completed first, with no limit on how many are returned.
    final String _sql = "SELECT * FROM block_tasks WHERE completedAtMs > 0 ORDER BY completedAtMs DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"block_tasks"}, new Callable<List<BlockTask>>() {
      @Override
      @NonNull
      public List<BlockTask> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<BlockTask> _result = new ArrayList<BlockTask>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_comTelreroDataDbBlockTask(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object countCreditedForBlock(final long blockId, final Continuation<? super Integer> $completion) {
    // Counts the tasks whose creditedBlockId equals blockId; a block with no credited tasks gives
    // 0.
    final String _sql = "SELECT COUNT(*) FROM block_tasks WHERE creditedBlockId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, blockId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) yields one row, so the else branch only guards against a cursor with none.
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

  @NonNull
  private BlockTask __entityCursorConverter_comTelreroDataDbBlockTask(@NonNull final Cursor _cursor) {
    // Column positions are found by name on every call, so a missing column throws rather than
    // misreading data, and SELECT * column order does not matter.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
    final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtMs");
    final int _cursorIndexOfCompletedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "completedAtMs");
    final int _cursorIndexOfCreditedBlockId = CursorUtil.getColumnIndexOrThrow(_cursor, "creditedBlockId");
    final BlockTask _entity;
    final long _tmpId;
    // No column is checked for NULL here, matching the adapter, which never binds NULL.
    _tmpId = _cursor.getLong(_cursorIndexOfId);
    final String _tmpTitle;
    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
    final long _tmpCreatedAtMs;
    _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
    final long _tmpCompletedAtMs;
    _tmpCompletedAtMs = _cursor.getLong(_cursorIndexOfCompletedAtMs);
    final long _tmpCreditedBlockId;
    _tmpCreditedBlockId = _cursor.getLong(_cursorIndexOfCreditedBlockId);
    // Arguments follow the BlockTask constructor order: id, title, createdAtMs, completedAtMs,
    // creditedBlockId.
    _entity = new BlockTask(_tmpId,_tmpTitle,_tmpCreatedAtMs,_tmpCompletedAtMs,_tmpCreditedBlockId);
    return _entity;
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // An empty list, since every column maps to a long or a String without a type converter.
    return Collections.emptyList();
  }
}
