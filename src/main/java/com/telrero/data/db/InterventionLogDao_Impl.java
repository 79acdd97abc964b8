/*
 * Stores and reads InterventionLog rows in the intervention_log SQLite table through Room, with
 * one suspending method per operation. Writes run through CoroutinesRoom.execute with its
 * transaction flag set. Insert and update go through entity adapters that bind all sixteen columns
 * in a fixed order. The targeted deletes and partial updates reuse shared prepared statements that
 * are acquired, bound, run inside a transaction and released in a finally block. Reads bind their
 * arguments into a pooled RoomSQLiteQuery, map each cursor row back into an InterventionLog by
 * column name, and close the cursor and release the query when done. The only state shared between
 * calls is the database handle, the two adapters and the four prepared statements, each built once
 * in the constructor.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Each DAO method returns Object because, seen from Java, a Kotlin suspend function takes a
 * trailing Continuation and returns either its result or a suspension marker.
 * CoroutinesRoom.execute produces that value and later resumes the continuation with the real
 * result.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class InterventionLogDao_Impl implements InterventionLogDao {
  // The database that every adapter, prepared statement and query in this class is bound to. It
  // also supplies the beginTransaction, setTransactionSuccessful and endTransaction calls that
  // each write wraps around its statement.
  private final RoomDatabase __db;

  // Built once and reused by insert. It binds all sixteen columns of an InterventionLog into the
  // INSERT below, in the same order as that statement's column list.
  private final EntityInsertionAdapter<InterventionLog> __insertionAdapterOfInterventionLog;

  // Used only by update. It binds the sixteen column values and then the id a second time for the
  // WHERE clause, so the row is located by the entity's own id.
  private final EntityDeletionOrUpdateAdapter<InterventionLog> __updateAdapterOfInterventionLog;

  // Each of these four shared statements holds one fixed SQL string. A method acquires the
  // statement, binds its arguments, runs it and releases it. Every acquire must be paired with a
  // release so that the compiled statement can be handed to the next call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThan;

  private final SharedSQLiteStatement __preparedStmtOfDeleteForPreset;

  // Backs updateOutcome. It touches only outcome, returnedAfterMs and endedAtMs, and leaves every
  // other column of the row as it was.
  private final SharedSQLiteStatement __preparedStmtOfUpdateOutcome;

  // Backs updateFeedbackAndIntent. It writes only feedback, intent and feedbackWeight.
  private final SharedSQLiteStatement __preparedStmtOfUpdateFeedbackAndIntent;

  // Only creates the adapter and statement objects, each of which returns its SQL from createQuery
  // when asked. No statement is executed here.
  public InterventionLogDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfInterventionLog = new EntityInsertionAdapter<InterventionLog>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) sends an id of 0 as NULL rather than 0, which leaves the key for the table
        // to assign; any other id is inserted as given. OR ABORT makes a clashing row fail the
        // statement with a constraint exception instead of replacing the existing row.
        return "INSERT OR ABORT INTO `intervention_log` (`id`,`startedAtMs`,`endedAtMs`,`presetId`,`reason`,`kind`,`packageName`,`observedValue`,`thresholdValue`,`cooldownSeconds`,`feedback`,`feedbackWeight`,`intent`,`outcome`,`returnedAfterMs`,`contextJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final InterventionLog entity) {
        // Placeholder positions must follow the column list exactly: position 1 is id, 4 is
        // presetId, 11 is feedback and 16 is contextJson. Adding or reordering a column means
        // renumbering every bind after it, here and in the update adapter.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getStartedAtMs());
        statement.bindLong(3, entity.getEndedAtMs());
        // Nullable columns get an explicit bindNull branch. The text columns reason, kind and
        // outcome are bound directly, so their getters are expected never to return null.
        if (entity.getPresetId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPresetId());
        }
        statement.bindString(5, entity.getReason());
        statement.bindString(6, entity.getKind());
        if (entity.getPackageName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPackageName());
        }
        // observedValue and thresholdValue are doubles and go in as SQLite REAL values without
        // conversion.
        statement.bindDouble(8, entity.getObservedValue());
        statement.bindDouble(9, entity.getThresholdValue());
        statement.bindLong(10, entity.getCooldownSeconds());
        if (entity.getFeedback() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getFeedback());
        }
        // The float weight widens to double for binding, and getFloat narrows it again on read,
        // which returns the same float. For example, 0.1f is stored as 0.10000000149011612 and
        // read back as 0.1f.
        statement.bindDouble(12, entity.getFeedbackWeight());
        if (entity.getIntent() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getIntent());
        }
        statement.bindString(14, entity.getOutcome());
        // returnedAfterMs is a boxed Long, so null must be bound as SQL NULL. Unboxing it straight
        // into bindLong would throw a NullPointerException.
        if (entity.getReturnedAfterMs() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getReturnedAfterMs());
        }
        if (entity.getContextJson() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getContextJson());
        }
      }
    };
    this.__updateAdapterOfInterventionLog = new EntityDeletionOrUpdateAdapter<InterventionLog>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Setting id to the same value it is matched on leaves the key unchanged. OR ABORT undoes
        // just this statement on a constraint clash and raises an exception.
        return "UPDATE OR ABORT `intervention_log` SET `id` = ?,`startedAtMs` = ?,`endedAtMs` = ?,`presetId` = ?,`reason` = ?,`kind` = ?,`packageName` = ?,`observedValue` = ?,`thresholdValue` = ?,`cooldownSeconds` = ?,`feedback` = ?,`feedbackWeight` = ?,`intent` = ?,`outcome` = ?,`returnedAfterMs` = ?,`contextJson` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final InterventionLog entity) {
        // Positions 1 to 16 mirror the insert binding exactly; only position 17 is new.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getStartedAtMs());
        statement.bindLong(3, entity.getEndedAtMs());
        if (entity.getPresetId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPresetId());
        }
        statement.bindString(5, entity.getReason());
        statement.bindString(6, entity.getKind());
        if (entity.getPackageName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPackageName());
        }
        statement.bindDouble(8, entity.getObservedValue());
        statement.bindDouble(9, entity.getThresholdValue());
        statement.bindLong(10, entity.getCooldownSeconds());
        if (entity.getFeedback() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getFeedback());
        }
        statement.bindDouble(12, entity.getFeedbackWeight());
        if (entity.getIntent() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getIntent());
        }
        statement.bindString(14, entity.getOutcome());
        if (entity.getReturnedAfterMs() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getReturnedAfterMs());
        }
        if (entity.getContextJson() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getContextJson());
        }
        // Binds the WHERE id. If no row has this id, the update changes nothing and raises no
        // error.
        statement.bindLong(17, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The strict less-than keeps a row that started exactly at the cutoff. With a cutoff of
        // 1000, a row at 999 is deleted and a row at 1000 stays.
        final String _query = "DELETE FROM intervention_log WHERE startedAtMs < ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteForPreset = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Equality with a bound value never matches a NULL presetId, so rows logged without a
        // preset survive this delete.
        final String _query = "DELETE FROM intervention_log WHERE presetId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateOutcome = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Rows are located by id alone, so an id with no row makes the statement a no-op.
        final String _query = "UPDATE intervention_log SET outcome = ?, returnedAfterMs = ?, endedAtMs = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateFeedbackAndIntent = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // feedbackWeight is written in the same statement as feedback and intent, so all three
        // values change together or not at all.
        final String _query = "UPDATE intervention_log SET feedback = ?, intent = ?, feedbackWeight = ? WHERE id = ?";
        return _query;
      }
    };
  }

  // Runs the insertion inside a transaction and returns the row id reported by the adapter. When
  // the entity's id was 0, the caller should use this returned id, not the one held in the passed
  // entity.
  @Override
  public Object insert(final InterventionLog log, final Continuation<? super Long> $completion) {
    // The true flag runs the block on Room's transaction path; the result reaches the caller when
    // the continuation is resumed.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the
        // finally rolls the transaction back, so no partial row is kept.
        __db.beginTransaction();
        try {
          // insertAndReturnId executes the INSERT and returns the new row's id as a Long.
          final Long _result = __insertionAdapterOfInterventionLog.insertAndReturnId(log);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Overwrites every column of the row whose id matches log's id. The changed-row count is not
  // returned, so a caller cannot tell a real update from a no-op.
  @Override
  public Object update(final InterventionLog log, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle binds the entity through the update adapter and runs the UPDATE. Its count of
          // changed rows is dropped here.
          __updateAdapterOfInterventionLog.handle(log);
          // Marks the transaction for commit. Without this call, endTransaction in the finally
          // would roll the update back.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Removes every row that started before cutoffMs in one statement. The number of deleted rows is
  // discarded.
  @Override
  public Object deleteOlderThan(final long cutoffMs, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire borrows the shared compiled statement. The outer finally returns it even when
        // the delete or the transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOlderThan.acquire();
        int _argIndex = 1;
        // Binding happens before the transaction starts; the statement itself runs only inside the
        // transaction.
        _stmt.bindLong(_argIndex, cutoffMs);
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows affected, which is ignored.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The release runs after endTransaction has finished, so the statement is not handed to
          // another caller while it is still in use.
          __preparedStmtOfDeleteOlderThan.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes every row tagged with presetId. presetId is bound with bindString and has no null
  // branch, so callers pass a non-null id.
  @Override
  public Object deleteForPreset(final String presetId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForPreset.acquire();
        int _argIndex = 1;
        // Position 1 fills the single placeholder in presetId = ?.
        _stmt.bindString(_argIndex, presetId);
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
          __preparedStmtOfDeleteForPreset.release(_stmt);
        }
      }
    }, $completion);
  }

  // Records how an intervention ended by changing three columns of one row, found by id. Every
  // other column, including feedback and intent, keeps its value.
  @Override
  public Object updateOutcome(final long id, final String outcome, final Long returnedAfterMs,
      final long endedAtMs, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateOutcome.acquire();
        int _argIndex = 1;
        // Arguments are bound in placeholder order: outcome, returnedAfterMs, endedAtMs, then the
        // id for the WHERE clause. Swapping two indexes would silently write values into the wrong
        // columns.
        _stmt.bindString(_argIndex, outcome);
        _argIndex = 2;
        // A null returnedAfterMs clears the column to NULL rather than leaving the old value in
        // place.
        if (returnedAfterMs == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, returnedAfterMs);
        }
        _argIndex = 3;
        // endedAtMs is always overwritten, even when returnedAfterMs is null.
        _stmt.bindLong(_argIndex, endedAtMs);
        _argIndex = 4;
        // The id goes last because WHERE id = ? holds the fourth placeholder.
        _stmt.bindLong(_argIndex, id);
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
          __preparedStmtOfUpdateOutcome.release(_stmt);
        }
      }
    }, $completion);
  }

  // Writes feedback, intent and weight onto one row, found by id. Setting feedback to null removes
  // the row from the results of getLearningFeedback and countLearningFeedback. It also removes the
  // row from getLearningVotes unless its kind is MANUAL_FLAG or MISSED.
  @Override
  public Object updateFeedbackAndIntent(final long id, final String feedback, final String intent,
      final float weight, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Acquired before binding; the release in the outer finally returns the statement for
        // reuse.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateFeedbackAndIntent.acquire();
        int _argIndex = 1;
        // Both feedback and intent accept null and store SQL NULL, which clears any earlier value.
        if (feedback == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, feedback);
        }
        _argIndex = 2;
        if (intent == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, intent);
        }
        _argIndex = 3;
        // The float weight is widened to double for the REAL column, like feedbackWeight in the
        // entity adapters.
        _stmt.bindDouble(_argIndex, weight);
        _argIndex = 4;
        _stmt.bindLong(_argIndex, id);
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
          __preparedStmtOfUpdateFeedbackAndIntent.release(_stmt);
        }
      }
    }, $completion);
  }

  // Looks up one row by id and returns it, or returns null when no row has that id.
  @Override
  public Object getById(final long id, final Continuation<? super InterventionLog> $completion) {
    // LIMIT 1 makes at most one row come back.
    final String _sql = "SELECT * FROM intervention_log WHERE id = ? LIMIT 1";
    // Acquires a pooled query object sized for one argument. It is released in the finally block
    // after the cursor closes and must not be used after that.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // The signal is handed to CoroutinesRoom.execute so that cancelling the calling coroutine can
    // be passed on to the read.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag marks this as a plain read, with no transaction opened around it.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<InterventionLog>() {
      @Override
      @Nullable
      public InterventionLog call() throws Exception {
        // Returns a cursor over the result. The finally block closes it whatever happens during
        // mapping.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query instead of being assumed from
          // the order of SELECT *. A missing column throws at once instead of misreading data.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
          final int _cursorIndexOfPresetId = CursorUtil.getColumnIndexOrThrow(_cursor, "presetId");
          final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfObservedValue = CursorUtil.getColumnIndexOrThrow(_cursor, "observedValue");
          final int _cursorIndexOfThresholdValue = CursorUtil.getColumnIndexOrThrow(_cursor, "thresholdValue");
          final int _cursorIndexOfCooldownSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "cooldownSeconds");
          final int _cursorIndexOfFeedback = CursorUtil.getColumnIndexOrThrow(_cursor, "feedback");
          final int _cursorIndexOfFeedbackWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "feedbackWeight");
          final int _cursorIndexOfIntent = CursorUtil.getColumnIndexOrThrow(_cursor, "intent");
          final int _cursorIndexOfOutcome = CursorUtil.getColumnIndexOrThrow(_cursor, "outcome");
          final int _cursorIndexOfReturnedAfterMs = CursorUtil.getColumnIndexOrThrow(_cursor, "returnedAfterMs");
          final int _cursorIndexOfContextJson = CursorUtil.getColumnIndexOrThrow(_cursor, "contextJson");
          final InterventionLog _result;
          // moveToFirst returns false on an empty result, which is how a missing id becomes a null
          // return.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpStartedAtMs;
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final long _tmpEndedAtMs;
            _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            final String _tmpPresetId;
            // Nullable columns are tested with isNull first. For text this keeps the null
            // explicit; for returnedAfterMs it is required, because getLong would turn NULL into
            // 0.
            if (_cursor.isNull(_cursorIndexOfPresetId)) {
              _tmpPresetId = null;
            } else {
              _tmpPresetId = _cursor.getString(_cursorIndexOfPresetId);
            }
            final String _tmpReason;
            _tmpReason = _cursor.getString(_cursorIndexOfReason);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpPackageName;
            if (_cursor.isNull(_cursorIndexOfPackageName)) {
              _tmpPackageName = null;
            } else {
              _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            }
            final double _tmpObservedValue;
            _tmpObservedValue = _cursor.getDouble(_cursorIndexOfObservedValue);
            final double _tmpThresholdValue;
            _tmpThresholdValue = _cursor.getDouble(_cursorIndexOfThresholdValue);
            final int _tmpCooldownSeconds;
            // cooldownSeconds is bound as a long on write but read back here as an int.
            _tmpCooldownSeconds = _cursor.getInt(_cursorIndexOfCooldownSeconds);
            final String _tmpFeedback;
            if (_cursor.isNull(_cursorIndexOfFeedback)) {
              _tmpFeedback = null;
            } else {
              _tmpFeedback = _cursor.getString(_cursorIndexOfFeedback);
            }
            final float _tmpFeedbackWeight;
            _tmpFeedbackWeight = _cursor.getFloat(_cursorIndexOfFeedbackWeight);
            final String _tmpIntent;
            if (_cursor.isNull(_cursorIndexOfIntent)) {
              _tmpIntent = null;
            } else {
              _tmpIntent = _cursor.getString(_cursorIndexOfIntent);
            }
            final String _tmpOutcome;
            _tmpOutcome = _cursor.getString(_cursorIndexOfOutcome);
            final Long _tmpReturnedAfterMs;
            if (_cursor.isNull(_cursorIndexOfReturnedAfterMs)) {
              _tmpReturnedAfterMs = null;
            } else {
              _tmpReturnedAfterMs = _cursor.getLong(_cursorIndexOfReturnedAfterMs);
            }
            final String _tmpContextJson;
            if (_cursor.isNull(_cursorIndexOfContextJson)) {
              _tmpContextJson = null;
            } else {
              _tmpContextJson = _cursor.getString(_cursorIndexOfContextJson);
            }
            // Values are passed positionally in column order. Adding a column means extending this
            // call and the same mapping in every other reading method.
            _result = new InterventionLog(_tmpId,_tmpStartedAtMs,_tmpEndedAtMs,_tmpPresetId,_tmpReason,_tmpKind,_tmpPackageName,_tmpObservedValue,_tmpThresholdValue,_tmpCooldownSeconds,_tmpFeedback,_tmpFeedbackWeight,_tmpIntent,_tmpOutcome,_tmpReturnedAfterMs,_tmpContextJson);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The query object goes back to the pool only after the cursor built from it is closed.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the rows of one kind and one preset that started at or after calibStartMs and carry
  // feedback. The query has no ORDER BY, so callers must not rely on the order of the rows.
  @Override
  public Object getLearningFeedback(final String kind, final String presetId,
      final long calibStartMs,
      final Continuation<? super List<InterventionLog>> $completion) {
    // startedAtMs >= makes calibStartMs inclusive, so a row starting exactly at calibStartMs is
    // returned. presetId = ? never matches rows whose presetId is NULL.
    final String _sql = "SELECT * FROM intervention_log WHERE kind = ? AND presetId = ? AND startedAtMs >= ? AND feedback IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // kind and presetId are bound with bindString and have no null branch, so both must be
    // non-null.
    _statement.bindString(_argIndex, kind);
    _argIndex = 2;
    _statement.bindString(_argIndex, presetId);
    _argIndex = 3;
    // Position 3 is calibStartMs, matching the order of the placeholders in the SQL.
    _statement.bindLong(_argIndex, calibStartMs);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InterventionLog>>() {
      @Override
      @NonNull
      public List<InterventionLog> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
          final int _cursorIndexOfPresetId = CursorUtil.getColumnIndexOrThrow(_cursor, "presetId");
          final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfObservedValue = CursorUtil.getColumnIndexOrThrow(_cursor, "observedValue");
          final int _cursorIndexOfThresholdValue = CursorUtil.getColumnIndexOrThrow(_cursor, "thresholdValue");
          final int _cursorIndexOfCooldownSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "cooldownSeconds");
          final int _cursorIndexOfFeedback = CursorUtil.getColumnIndexOrThrow(_cursor, "feedback");
          final int _cursorIndexOfFeedbackWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "feedbackWeight");
          final int _cursorIndexOfIntent = CursorUtil.getColumnIndexOrThrow(_cursor, "intent");
          final int _cursorIndexOfOutcome = CursorUtil.getColumnIndexOrThrow(_cursor, "outcome");
          final int _cursorIndexOfReturnedAfterMs = CursorUtil.getColumnIndexOrThrow(_cursor, "returnedAfterMs");
          final int _cursorIndexOfContextJson = CursorUtil.getColumnIndexOrThrow(_cursor, "contextJson");
          // getCount sizes the list up front. An empty result yields an empty list, never null.
          final List<InterventionLog> _result = new ArrayList<InterventionLog>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits every row exactly once
          // and the loop ends after the last.
          while (_cursor.moveToNext()) {
            final InterventionLog _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpStartedAtMs;
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final long _tmpEndedAtMs;
            _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            final String _tmpPresetId;
            if (_cursor.isNull(_cursorIndexOfPresetId)) {
              _tmpPresetId = null;
            } else {
              _tmpPresetId = _cursor.getString(_cursorIndexOfPresetId);
            }
            final String _tmpReason;
            _tmpReason = _cursor.getString(_cursorIndexOfReason);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpPackageName;
            if (_cursor.isNull(_cursorIndexOfPackageName)) {
              _tmpPackageName = null;
            } else {
              _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            }
            final double _tmpObservedValue;
            _tmpObservedValue = _cursor.getDouble(_cursorIndexOfObservedValue);
            final double _tmpThresholdValue;
            _tmpThresholdValue = _cursor.getDouble(_cursorIndexOfThresholdValue);
            final int _tmpCooldownSeconds;
            _tmpCooldownSeconds = _cursor.getInt(_cursorIndexOfCooldownSeconds);
            final String _tmpFeedback;
            if (_cursor.isNull(_cursorIndexOfFeedback)) {
              _tmpFeedback = null;
            } else {
              _tmpFeedback = _cursor.getString(_cursorIndexOfFeedback);
            }
            final float _tmpFeedbackWeight;
            _tmpFeedbackWeight = _cursor.getFloat(_cursorIndexOfFeedbackWeight);
            final String _tmpIntent;
            if (_cursor.isNull(_cursorIndexOfIntent)) {
              _tmpIntent = null;
            } else {
              _tmpIntent = _cursor.getString(_cursorIndexOfIntent);
            }
            final String _tmpOutcome;
            _tmpOutcome = _cursor.getString(_cursorIndexOfOutcome);
            final Long _tmpReturnedAfterMs;
            if (_cursor.isNull(_cursorIndexOfReturnedAfterMs)) {
              _tmpReturnedAfterMs = null;
            } else {
              _tmpReturnedAfterMs = _cursor.getLong(_cursorIndexOfReturnedAfterMs);
            }
            final String _tmpContextJson;
            if (_cursor.isNull(_cursorIndexOfContextJson)) {
              _tmpContextJson = null;
            } else {
              _tmpContextJson = _cursor.getString(_cursorIndexOfContextJson);
            }
            _item = new InterventionLog(_tmpId,_tmpStartedAtMs,_tmpEndedAtMs,_tmpPresetId,_tmpReason,_tmpKind,_tmpPackageName,_tmpObservedValue,_tmpThresholdValue,_tmpCooldownSeconds,_tmpFeedback,_tmpFeedbackWeight,_tmpIntent,_tmpOutcome,_tmpReturnedAfterMs,_tmpContextJson);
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

  // Returns the rows of one preset after sinceMs that count as votes: rows with feedback, plus
  // MANUAL_FLAG and MISSED rows even when they have no feedback. Rows come back oldest first.
  @Override
  public Object getLearningVotes(final String presetId, final long sinceMs,
      final Continuation<? super List<InterventionLog>> $completion) {
    // sinceMs is exclusive here, unlike the >= in getLearningFeedback. With sinceMs 1000, a row at
    // 1000 is left out and a row at 1001 is included. Ties on startedAtMs are broken by id, so
    // rows 7 and 9 that share a start time come back as 7 then 9.
    final String _sql = "SELECT * FROM intervention_log WHERE presetId = ? AND startedAtMs > ? AND (feedback IS NOT NULL OR kind = 'MANUAL_FLAG' OR kind = 'MISSED') ORDER BY startedAtMs ASC, id ASC";
    // Two placeholders, presetId and then sinceMs. The kind names are written into the SQL itself,
    // not bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, presetId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, sinceMs);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InterventionLog>>() {
      @Override
      @NonNull
      public List<InterventionLog> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
          final int _cursorIndexOfPresetId = CursorUtil.getColumnIndexOrThrow(_cursor, "presetId");
          final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfObservedValue = CursorUtil.getColumnIndexOrThrow(_cursor, "observedValue");
          final int _cursorIndexOfThresholdValue = CursorUtil.getColumnIndexOrThrow(_cursor, "thresholdValue");
          final int _cursorIndexOfCooldownSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "cooldownSeconds");
          final int _cursorIndexOfFeedback = CursorUtil.getColumnIndexOrThrow(_cursor, "feedback");
          final int _cursorIndexOfFeedbackWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "feedbackWeight");
          final int _cursorIndexOfIntent = CursorUtil.getColumnIndexOrThrow(_cursor, "intent");
          final int _cursorIndexOfOutcome = CursorUtil.getColumnIndexOrThrow(_cursor, "outcome");
          final int _cursorIndexOfReturnedAfterMs = CursorUtil.getColumnIndexOrThrow(_cursor, "returnedAfterMs");
          final int _cursorIndexOfContextJson = CursorUtil.getColumnIndexOrThrow(_cursor, "contextJson");
          // An empty result gives an empty list, so callers can iterate without a null check.
          final List<InterventionLog> _result = new ArrayList<InterventionLog>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final InterventionLog _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpStartedAtMs;
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final long _tmpEndedAtMs;
            _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            final String _tmpPresetId;
            if (_cursor.isNull(_cursorIndexOfPresetId)) {
              _tmpPresetId = null;
            } else {
              _tmpPresetId = _cursor.getString(_cursorIndexOfPresetId);
            }
            final String _tmpReason;
            _tmpReason = _cursor.getString(_cursorIndexOfReason);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpPackageName;
            if (_cursor.isNull(_cursorIndexOfPackageName)) {
              _tmpPackageName = null;
            } else {
              _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            }
            final double _tmpObservedValue;
            _tmpObservedValue = _cursor.getDouble(_cursorIndexOfObservedValue);
            final double _tmpThresholdValue;
            _tmpThresholdValue = _cursor.getDouble(_cursorIndexOfThresholdValue);
            final int _tmpCooldownSeconds;
            _tmpCooldownSeconds = _cursor.getInt(_cursorIndexOfCooldownSeconds);
            final String _tmpFeedback;
            if (_cursor.isNull(_cursorIndexOfFeedback)) {
              _tmpFeedback = null;
            } else {
              _tmpFeedback = _cursor.getString(_cursorIndexOfFeedback);
            }
            final float _tmpFeedbackWeight;
            _tmpFeedbackWeight = _cursor.getFloat(_cursorIndexOfFeedbackWeight);
            final String _tmpIntent;
            if (_cursor.isNull(_cursorIndexOfIntent)) {
              _tmpIntent = null;
            } else {
              _tmpIntent = _cursor.getString(_cursorIndexOfIntent);
            }
            final String _tmpOutcome;
            _tmpOutcome = _cursor.getString(_cursorIndexOfOutcome);
            final Long _tmpReturnedAfterMs;
            if (_cursor.isNull(_cursorIndexOfReturnedAfterMs)) {
              _tmpReturnedAfterMs = null;
            } else {
              _tmpReturnedAfterMs = _cursor.getLong(_cursorIndexOfReturnedAfterMs);
            }
            final String _tmpContextJson;
            if (_cursor.isNull(_cursorIndexOfContextJson)) {
              _tmpContextJson = null;
            } else {
              _tmpContextJson = _cursor.getString(_cursorIndexOfContextJson);
            }
            _item = new InterventionLog(_tmpId,_tmpStartedAtMs,_tmpEndedAtMs,_tmpPresetId,_tmpReason,_tmpKind,_tmpPackageName,_tmpObservedValue,_tmpThresholdValue,_tmpCooldownSeconds,_tmpFeedback,_tmpFeedbackWeight,_tmpIntent,_tmpOutcome,_tmpReturnedAfterMs,_tmpContextJson);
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

  // Returns up to limit rows, newest start time first.
  @Override
  public Object getRecent(final int limit,
      final Continuation<? super List<InterventionLog>> $completion) {
    // SQLite returns no rows for LIMIT 0 and treats a negative LIMIT as no limit. Rows with equal
    // startedAtMs have no defined order between them.
    final String _sql = "SELECT * FROM intervention_log ORDER BY startedAtMs DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int limit is widened to long for binding.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InterventionLog>>() {
      @Override
      @NonNull
      public List<InterventionLog> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
          final int _cursorIndexOfPresetId = CursorUtil.getColumnIndexOrThrow(_cursor, "presetId");
          final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfObservedValue = CursorUtil.getColumnIndexOrThrow(_cursor, "observedValue");
          final int _cursorIndexOfThresholdValue = CursorUtil.getColumnIndexOrThrow(_cursor, "thresholdValue");
          final int _cursorIndexOfCooldownSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "cooldownSeconds");
          final int _cursorIndexOfFeedback = CursorUtil.getColumnIndexOrThrow(_cursor, "feedback");
          final int _cursorIndexOfFeedbackWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "feedbackWeight");
          final int _cursorIndexOfIntent = CursorUtil.getColumnIndexOrThrow(_cursor, "intent");
          final int _cursorIndexOfOutcome = CursorUtil.getColumnIndexOrThrow(_cursor, "outcome");
          final int _cursorIndexOfReturnedAfterMs = CursorUtil.getColumnIndexOrThrow(_cursor, "returnedAfterMs");
          final int _cursorIndexOfContextJson = CursorUtil.getColumnIndexOrThrow(_cursor, "contextJson");
          // The list capacity is the cursor's row count, which is at most limit when limit is
          // non-negative.
          final List<InterventionLog> _result = new ArrayList<InterventionLog>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final InterventionLog _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpStartedAtMs;
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final long _tmpEndedAtMs;
            _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            final String _tmpPresetId;
            if (_cursor.isNull(_cursorIndexOfPresetId)) {
              _tmpPresetId = null;
            } else {
              _tmpPresetId = _cursor.getString(_cursorIndexOfPresetId);
            }
            final String _tmpReason;
            _tmpReason = _cursor.getString(_cursorIndexOfReason);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpPackageName;
            if (_cursor.isNull(_cursorIndexOfPackageName)) {
              _tmpPackageName = null;
            } else {
              _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            }
            final double _tmpObservedValue;
            _tmpObservedValue = _cursor.getDouble(_cursorIndexOfObservedValue);
            final double _tmpThresholdValue;
            _tmpThresholdValue = _cursor.getDouble(_cursorIndexOfThresholdValue);
            final int _tmpCooldownSeconds;
            _tmpCooldownSeconds = _cursor.getInt(_cursorIndexOfCooldownSeconds);
            final String _tmpFeedback;
            if (_cursor.isNull(_cursorIndexOfFeedback)) {
              _tmpFeedback = null;
            } else {
              _tmpFeedback = _cursor.getString(_cursorIndexOfFeedback);
            }
            final float _tmpFeedbackWeight;
            _tmpFeedbackWeight = _cursor.getFloat(_cursorIndexOfFeedbackWeight);
            final String _tmpIntent;
            if (_cursor.isNull(_cursorIndexOfIntent)) {
              _tmpIntent = null;
            } else {
              _tmpIntent = _cursor.getString(_cursorIndexOfIntent);
            }
            final String _tmpOutcome;
            _tmpOutcome = _cursor.getString(_cursorIndexOfOutcome);
            final Long _tmpReturnedAfterMs;
            if (_cursor.isNull(_cursorIndexOfReturnedAfterMs)) {
              _tmpReturnedAfterMs = null;
            } else {
              _tmpReturnedAfterMs = _cursor.getLong(_cursorIndexOfReturnedAfterMs);
            }
            final String _tmpContextJson;
            if (_cursor.isNull(_cursorIndexOfContextJson)) {
              _tmpContextJson = null;
            } else {
              _tmpContextJson = _cursor.getString(_cursorIndexOfContextJson);
            }
            _item = new InterventionLog(_tmpId,_tmpStartedAtMs,_tmpEndedAtMs,_tmpPresetId,_tmpReason,_tmpKind,_tmpPackageName,_tmpObservedValue,_tmpThresholdValue,_tmpCooldownSeconds,_tmpFeedback,_tmpFeedbackWeight,_tmpIntent,_tmpOutcome,_tmpReturnedAfterMs,_tmpContextJson);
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

  // Counts the same rows that getLearningFeedback returns for the same arguments, without reading
  // their columns.
  @Override
  public Object countLearningFeedback(final String kind, final String presetId,
      final long calibStartMs, final Continuation<? super Integer> $completion) {
    // This WHERE clause must stay identical to the one in getLearningFeedback, or the count will
    // stop matching that list's size.
    final String _sql = "SELECT COUNT(*) FROM intervention_log WHERE kind = ? AND presetId = ? AND startedAtMs >= ? AND feedback IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, kind);
    _argIndex = 2;
    _statement.bindString(_argIndex, presetId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, calibStartMs);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) returns one row even when nothing matches; the 0 fallback covers a cursor
          // with no row.
          if (_cursor.moveToFirst()) {
            final int _tmp;
            // Column 0 is the only column the count query produces.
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

  // Returns every row that started at or after fromMs, oldest first. Rows with equal start times
  // have no defined order between them.
  @Override
  public Object getSince(final long fromMs,
      final Continuation<? super List<InterventionLog>> $completion) {
    // There is no upper bound, so an early fromMs such as 0 returns every row with a non-negative
    // start time.
    final String _sql = "SELECT * FROM intervention_log WHERE startedAtMs >= ? ORDER BY startedAtMs ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, fromMs);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<InterventionLog>>() {
      @Override
      @NonNull
      public List<InterventionLog> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
          final int _cursorIndexOfPresetId = CursorUtil.getColumnIndexOrThrow(_cursor, "presetId");
          final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfObservedValue = CursorUtil.getColumnIndexOrThrow(_cursor, "observedValue");
          final int _cursorIndexOfThresholdValue = CursorUtil.getColumnIndexOrThrow(_cursor, "thresholdValue");
          final int _cursorIndexOfCooldownSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "cooldownSeconds");
          final int _cursorIndexOfFeedback = CursorUtil.getColumnIndexOrThrow(_cursor, "feedback");
          final int _cursorIndexOfFeedbackWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "feedbackWeight");
          final int _cursorIndexOfIntent = CursorUtil.getColumnIndexOrThrow(_cursor, "intent");
          final int _cursorIndexOfOutcome = CursorUtil.getColumnIndexOrThrow(_cursor, "outcome");
          final int _cursorIndexOfReturnedAfterMs = CursorUtil.getColumnIndexOrThrow(_cursor, "returnedAfterMs");
          final int _cursorIndexOfContextJson = CursorUtil.getColumnIndexOrThrow(_cursor, "contextJson");
          // The list is built in cursor order, which preserves the ascending start-time order from
          // the query.
          final List<InterventionLog> _result = new ArrayList<InterventionLog>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final InterventionLog _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpStartedAtMs;
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final long _tmpEndedAtMs;
            _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            final String _tmpPresetId;
            if (_cursor.isNull(_cursorIndexOfPresetId)) {
              _tmpPresetId = null;
            } else {
              _tmpPresetId = _cursor.getString(_cursorIndexOfPresetId);
            }
            final String _tmpReason;
            _tmpReason = _cursor.getString(_cursorIndexOfReason);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpPackageName;
            if (_cursor.isNull(_cursorIndexOfPackageName)) {
              _tmpPackageName = null;
            } else {
              _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            }
            final double _tmpObservedValue;
            _tmpObservedValue = _cursor.getDouble(_cursorIndexOfObservedValue);
            final double _tmpThresholdValue;
            _tmpThresholdValue = _cursor.getDouble(_cursorIndexOfThresholdValue);
            final int _tmpCooldownSeconds;
            _tmpCooldownSeconds = _cursor.getInt(_cursorIndexOfCooldownSeconds);
            final String _tmpFeedback;
            if (_cursor.isNull(_cursorIndexOfFeedback)) {
              _tmpFeedback = null;
            } else {
              _tmpFeedback = _cursor.getString(_cursorIndexOfFeedback);
            }
            final float _tmpFeedbackWeight;
            _tmpFeedbackWeight = _cursor.getFloat(_cursorIndexOfFeedbackWeight);
            final String _tmpIntent;
            if (_cursor.isNull(_cursorIndexOfIntent)) {
              _tmpIntent = null;
            } else {
              _tmpIntent = _cursor.getString(_cursorIndexOfIntent);
            }
            final String _tmpOutcome;
            _tmpOutcome = _cursor.getString(_cursorIndexOfOutcome);
            final Long _tmpReturnedAfterMs;
            if (_cursor.isNull(_cursorIndexOfReturnedAfterMs)) {
              _tmpReturnedAfterMs = null;
            } else {
              _tmpReturnedAfterMs = _cursor.getLong(_cursorIndexOfReturnedAfterMs);
            }
            final String _tmpContextJson;
            if (_cursor.isNull(_cursorIndexOfContextJson)) {
              _tmpContextJson = null;
            } else {
              _tmpContextJson = _cursor.getString(_cursorIndexOfContextJson);
            }
            _item = new InterventionLog(_tmpId,_tmpStartedAtMs,_tmpEndedAtMs,_tmpPresetId,_tmpReason,_tmpKind,_tmpPackageName,_tmpObservedValue,_tmpThresholdValue,_tmpCooldownSeconds,_tmpFeedback,_tmpFeedbackWeight,_tmpIntent,_tmpOutcome,_tmpReturnedAfterMs,_tmpContextJson);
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

  // Finds a row by its exact start time. Several rows can share one startedAtMs, and ORDER BY id
  // DESC picks the one with the highest id: with ids 4 and 11 both at 5000, it returns id 11.
  @Override
  public Object getByStartedAt(final long startedAtMs,
      final Continuation<? super InterventionLog> $completion) {
    final String _sql = "SELECT * FROM intervention_log WHERE startedAtMs = ? ORDER BY id DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // startedAtMs is matched for exact equality, so a start time off by even one millisecond finds
    // nothing.
    _statement.bindLong(_argIndex, startedAtMs);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<InterventionLog>() {
      @Override
      @Nullable
      public InterventionLog call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfStartedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAtMs");
          final int _cursorIndexOfEndedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "endedAtMs");
          final int _cursorIndexOfPresetId = CursorUtil.getColumnIndexOrThrow(_cursor, "presetId");
          final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfObservedValue = CursorUtil.getColumnIndexOrThrow(_cursor, "observedValue");
          final int _cursorIndexOfThresholdValue = CursorUtil.getColumnIndexOrThrow(_cursor, "thresholdValue");
          final int _cursorIndexOfCooldownSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "cooldownSeconds");
          final int _cursorIndexOfFeedback = CursorUtil.getColumnIndexOrThrow(_cursor, "feedback");
          final int _cursorIndexOfFeedbackWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "feedbackWeight");
          final int _cursorIndexOfIntent = CursorUtil.getColumnIndexOrThrow(_cursor, "intent");
          final int _cursorIndexOfOutcome = CursorUtil.getColumnIndexOrThrow(_cursor, "outcome");
          final int _cursorIndexOfReturnedAfterMs = CursorUtil.getColumnIndexOrThrow(_cursor, "returnedAfterMs");
          final int _cursorIndexOfContextJson = CursorUtil.getColumnIndexOrThrow(_cursor, "contextJson");
          final InterventionLog _result;
          // An empty result leaves the cursor with no first row, and the method then returns null.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final long _tmpStartedAtMs;
            _tmpStartedAtMs = _cursor.getLong(_cursorIndexOfStartedAtMs);
            final long _tmpEndedAtMs;
            _tmpEndedAtMs = _cursor.getLong(_cursorIndexOfEndedAtMs);
            final String _tmpPresetId;
            if (_cursor.isNull(_cursorIndexOfPresetId)) {
              _tmpPresetId = null;
            } else {
              _tmpPresetId = _cursor.getString(_cursorIndexOfPresetId);
            }
            final String _tmpReason;
            _tmpReason = _cursor.getString(_cursorIndexOfReason);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpPackageName;
            if (_cursor.isNull(_cursorIndexOfPackageName)) {
              _tmpPackageName = null;
            } else {
              _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            }
            final double _tmpObservedValue;
            _tmpObservedValue = _cursor.getDouble(_cursorIndexOfObservedValue);
            final double _tmpThresholdValue;
            _tmpThresholdValue = _cursor.getDouble(_cursorIndexOfThresholdValue);
            final int _tmpCooldownSeconds;
            _tmpCooldownSeconds = _cursor.getInt(_cursorIndexOfCooldownSeconds);
            final String _tmpFeedback;
            if (_cursor.isNull(_cursorIndexOfFeedback)) {
              _tmpFeedback = null;
            } else {
              _tmpFeedback = _cursor.getString(_cursorIndexOfFeedback);
            }
            final float _tmpFeedbackWeight;
            _tmpFeedbackWeight = _cursor.getFloat(_cursorIndexOfFeedbackWeight);
            final String _tmpIntent;
            if (_cursor.isNull(_cursorIndexOfIntent)) {
              _tmpIntent = null;
            } else {
              _tmpIntent = _cursor.getString(_cursorIndexOfIntent);
            }
            final String _tmpOutcome;
            _tmpOutcome = _cursor.getString(_cursorIndexOfOutcome);
            final Long _tmpReturnedAfterMs;
            if (_cursor.isNull(_cursorIndexOfReturnedAfterMs)) {
              _tmpReturnedAfterMs = null;
            } else {
              _tmpReturnedAfterMs = _cursor.getLong(_cursorIndexOfReturnedAfterMs);
            }
            final String _tmpContextJson;
            if (_cursor.isNull(_cursorIndexOfContextJson)) {
              _tmpContextJson = null;
            } else {
              _tmpContextJson = _cursor.getString(_cursorIndexOfContextJson);
            }
            _result = new InterventionLog(_tmpId,_tmpStartedAtMs,_tmpEndedAtMs,_tmpPresetId,_tmpReason,_tmpKind,_tmpPackageName,_tmpObservedValue,_tmpThresholdValue,_tmpCooldownSeconds,_tmpFeedback,_tmpFeedbackWeight,_tmpIntent,_tmpOutcome,_tmpReturnedAfterMs,_tmpContextJson);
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

  // Returns an empty list because every column is bound and read as a plain SQLite type (long,
  // double, float, int, String or a nullable Long), so no converter class is needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
