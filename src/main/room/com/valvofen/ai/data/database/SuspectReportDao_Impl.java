/*
 * Maps SuspectReport objects to rows of the suspect_reports table and back, on top of the Room
 * database passed to the constructor. The constructor builds three reusable SQL helpers: an
 * upsert, a delete by id and a delete of every row. Each of the three suspend writers runs one of
 * those helpers inside a transaction through CoroutinesRoom.execute and hands Unit back through
 * the Kotlin continuation. The two readers return Flows that re-run their SELECT whenever Room
 * reports a write to suspect_reports, rebuilding the whole list newest first from a fresh cursor
 * each time. Writes made through this DAO therefore reach anyone collecting the readers without
 * further calls.
 */
package com.valvofen.ai.data.database;

import android.database.Cursor;

import androidx.annotation.NonNull;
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

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SuspectReportDao_Impl implements SuspectReportDao {
  // Every adapter and statement below is bound to this database, and every transaction in this
  // class is opened on it.
  private final RoomDatabase __db;

  // Built once per DAO instance and reused by every insertReport call. It pairs the INSERT OR
  // REPLACE text with the bind order shown below.
  private final EntityInsertionAdapter<SuspectReport> __insertionAdapterOfSuspectReport;

  private final EntityDeletionOrUpdateAdapter<SuspectReport> __deletionAdapterOfSuspectReport;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAllReports;

  public SuspectReportDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSuspectReport = new EntityInsertionAdapter<SuspectReport>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif turns an id of 0 into NULL and passes any other id through. A report with id 0 is
        // written with a NULL id, while one with id 5 is written as 5. Because of OR REPLACE, an
        // existing row that conflicts on a unique key is replaced rather than raising an error.
        // The seventeen column names must stay in the same order as the bind indexes below.
        return "INSERT OR REPLACE INTO `suspect_reports` (`id`,`sessionId`,`suspectName`,`description`,`clothing`,`distinctFeatures`,`approxAge`,`height`,`skinTone`,`vehicle`,`location`,`photosCount`,`hasVoiceNote`,`shareOnSos`,`timestamp`,`photoPaths`,`voiceNotePath`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SuspectReport entity) {
        // Index 1 is the first placeholder, the one wrapped in nullif, so the raw id goes there
        // unchanged.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getSessionId());
        // Every text column is bound with bindString. On Android that call rejects null with an
        // IllegalArgumentException, so these getters must return non-null strings.
        statement.bindString(3, entity.getSuspectName());
        statement.bindString(4, entity.getDescription());
        statement.bindString(5, entity.getClothing());
        statement.bindString(6, entity.getDistinctFeatures());
        statement.bindString(7, entity.getApproxAge());
        statement.bindString(8, entity.getHeight());
        statement.bindString(9, entity.getSkinTone());
        statement.bindString(10, entity.getVehicle());
        statement.bindString(11, entity.getLocation());
        statement.bindLong(12, entity.getPhotosCount());
        // The booleans are stored as 1 or 0 and are turned back into booleans by the readers with
        // a non-zero test.
        final int _tmp = entity.getHasVoiceNote() ? 1 : 0;
        statement.bindLong(13, _tmp);
        final int _tmp_1 = entity.getShareOnSos() ? 1 : 0;
        statement.bindLong(14, _tmp_1);
        statement.bindLong(15, entity.getTimestamp());
        statement.bindString(16, entity.getPhotoPaths());
        statement.bindString(17, entity.getVoiceNotePath());
      }
    };
    this.__deletionAdapterOfSuspectReport = new EntityDeletionOrUpdateAdapter<SuspectReport>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Matches on id alone, so a report whose other fields differ from the stored row still
        // deletes that row.
        return "DELETE FROM `suspect_reports` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SuspectReport entity) {
        // Only the id is read from the entity; the other sixteen fields play no part in a delete.
        statement.bindLong(1, entity.getId());
      }
    };
    // A single reusable DELETE with no arguments, handed out and taken back by deleteAllReports
    // through acquire and release.
    this.__preparedStmtOfDeleteAllReports = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM suspect_reports";
        return _query;
      }
    };
  }

  @Override
  public Object insertReport(final SuspectReport report, final Continuation<? super Unit> $completion) {
    // Passing true tells Room that the block is a write needing a transaction. The block's own
    // begin and end calls then run inside that context. The caller suspends until the block
    // returns or throws.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // setTransactionSuccessful must come after the insert and before endTransaction. If the
        // insert throws, endTransaction runs without the success mark and the write is rolled
        // back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfSuspectReport.insert(report);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteReport(final SuspectReport report, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle deletes the row whose id matches and returns a count that is dropped here. If
          // no row has that id, nothing changes and no error is raised.
          __deletionAdapterOfSuspectReport.handle(report);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAllReports(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired before the transaction opens. The outer finally returns it to
        // the shared holder even when beginTransaction or the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllReports.acquire();
        try {
          __db.beginTransaction();
          try {
            // Clears every row. On an empty table it affects zero rows and still commits normally.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteAllReports.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<SuspectReport>> getAllReports() {
    // Newest timestamp first, so index 0 of each emitted list is the latest report.
    final String _sql = "SELECT * FROM suspect_reports ORDER BY timestamp DESC";
    // Zero bind arguments. This query object is created once per returned Flow and reused for
    // every re-query that Flow runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means the read runs outside a transaction. The table array names suspect_reports as
    // the table to watch, so any insert or delete above makes the Flow run call again and emit a
    // new list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"suspect_reports"}, new Callable<List<SuspectReport>>() {
      @Override
      @NonNull
      public List<SuspectReport> call() throws Exception {
        // The two trailing arguments ask for no cursor copy and no cancellation signal, so the
        // rows are read straight from the live cursor, which the finally below closes.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name on each run, so the column order returned by
          // SELECT * does not matter. A missing column throws IllegalArgumentException before any
          // row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfSuspectName = CursorUtil.getColumnIndexOrThrow(_cursor, "suspectName");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfClothing = CursorUtil.getColumnIndexOrThrow(_cursor, "clothing");
          final int _cursorIndexOfDistinctFeatures = CursorUtil.getColumnIndexOrThrow(_cursor, "distinctFeatures");
          final int _cursorIndexOfApproxAge = CursorUtil.getColumnIndexOrThrow(_cursor, "approxAge");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfSkinTone = CursorUtil.getColumnIndexOrThrow(_cursor, "skinTone");
          final int _cursorIndexOfVehicle = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicle");
          final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
          final int _cursorIndexOfPhotosCount = CursorUtil.getColumnIndexOrThrow(_cursor, "photosCount");
          final int _cursorIndexOfHasVoiceNote = CursorUtil.getColumnIndexOrThrow(_cursor, "hasVoiceNote");
          final int _cursorIndexOfShareOnSos = CursorUtil.getColumnIndexOrThrow(_cursor, "shareOnSos");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfPhotoPaths = CursorUtil.getColumnIndexOrThrow(_cursor, "photoPaths");
          final int _cursorIndexOfVoiceNotePath = CursorUtil.getColumnIndexOrThrow(_cursor, "voiceNotePath");
          // Pre-sized to the row count. An empty table gives an empty list rather than null.
          final List<SuspectReport> _result = new ArrayList<SuspectReport>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SuspectReport _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpSessionId;
            _tmpSessionId = _cursor.getInt(_cursorIndexOfSessionId);
            final String _tmpSuspectName;
            _tmpSuspectName = _cursor.getString(_cursorIndexOfSuspectName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpClothing;
            _tmpClothing = _cursor.getString(_cursorIndexOfClothing);
            final String _tmpDistinctFeatures;
            _tmpDistinctFeatures = _cursor.getString(_cursorIndexOfDistinctFeatures);
            final String _tmpApproxAge;
            _tmpApproxAge = _cursor.getString(_cursorIndexOfApproxAge);
            final String _tmpHeight;
            _tmpHeight = _cursor.getString(_cursorIndexOfHeight);
            final String _tmpSkinTone;
            _tmpSkinTone = _cursor.getString(_cursorIndexOfSkinTone);
            final String _tmpVehicle;
            _tmpVehicle = _cursor.getString(_cursorIndexOfVehicle);
            final String _tmpLocation;
            _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
            final int _tmpPhotosCount;
            _tmpPhotosCount = _cursor.getInt(_cursorIndexOfPhotosCount);
            final boolean _tmpHasVoiceNote;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfHasVoiceNote);
            // Any non-zero stored value reads as true, so a stored 2 would also become true.
            _tmpHasVoiceNote = _tmp != 0;
            final boolean _tmpShareOnSos;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfShareOnSos);
            _tmpShareOnSos = _tmp_1 != 0;
            final long _tmpTimestamp;
            // The timestamp is the only field read as a long. id, sessionId and photosCount are
            // read as int.
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpPhotoPaths;
            _tmpPhotoPaths = _cursor.getString(_cursorIndexOfPhotoPaths);
            final String _tmpVoiceNotePath;
            _tmpVoiceNotePath = _cursor.getString(_cursorIndexOfVoiceNotePath);
            // The constructor arguments follow the same seventeen-column order used by the insert,
            // so a new field must be added in all three places.
            _item = new SuspectReport(_tmpId,_tmpSessionId,_tmpSuspectName,_tmpDescription,_tmpClothing,_tmpDistinctFeatures,_tmpApproxAge,_tmpHeight,_tmpSkinTone,_tmpVehicle,_tmpLocation,_tmpPhotosCount,_tmpHasVoiceNote,_tmpShareOnSos,_tmpTimestamp,_tmpPhotoPaths,_tmpVoiceNotePath);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query object is kept for the life of the Flow's callable and released only when that
      // callable is finalized, not after each emission.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<SuspectReport>> getReportsForSession(final int sessionId) {
    final String _sql = "SELECT * FROM suspect_reports WHERE sessionId = ? ORDER BY timestamp DESC";
    // One bind slot, for the sessionId placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bound once, before the Flow exists. Every re-query of this Flow reuses the same value, so a
    // sessionId of 3 keeps this Flow on session 3 for its whole life. If no rows match, the Flow
    // emits an empty list.
    _statement.bindLong(_argIndex, sessionId);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"suspect_reports"}, new Callable<List<SuspectReport>>() {
      @Override
      @NonNull
      public List<SuspectReport> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "sessionId");
          final int _cursorIndexOfSuspectName = CursorUtil.getColumnIndexOrThrow(_cursor, "suspectName");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfClothing = CursorUtil.getColumnIndexOrThrow(_cursor, "clothing");
          final int _cursorIndexOfDistinctFeatures = CursorUtil.getColumnIndexOrThrow(_cursor, "distinctFeatures");
          final int _cursorIndexOfApproxAge = CursorUtil.getColumnIndexOrThrow(_cursor, "approxAge");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          final int _cursorIndexOfSkinTone = CursorUtil.getColumnIndexOrThrow(_cursor, "skinTone");
          final int _cursorIndexOfVehicle = CursorUtil.getColumnIndexOrThrow(_cursor, "vehicle");
          final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
          final int _cursorIndexOfPhotosCount = CursorUtil.getColumnIndexOrThrow(_cursor, "photosCount");
          final int _cursorIndexOfHasVoiceNote = CursorUtil.getColumnIndexOrThrow(_cursor, "hasVoiceNote");
          final int _cursorIndexOfShareOnSos = CursorUtil.getColumnIndexOrThrow(_cursor, "shareOnSos");
          final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
          final int _cursorIndexOfPhotoPaths = CursorUtil.getColumnIndexOrThrow(_cursor, "photoPaths");
          final int _cursorIndexOfVoiceNotePath = CursorUtil.getColumnIndexOrThrow(_cursor, "voiceNotePath");
          final List<SuspectReport> _result = new ArrayList<SuspectReport>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SuspectReport _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final int _tmpSessionId;
            _tmpSessionId = _cursor.getInt(_cursorIndexOfSessionId);
            final String _tmpSuspectName;
            _tmpSuspectName = _cursor.getString(_cursorIndexOfSuspectName);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpClothing;
            _tmpClothing = _cursor.getString(_cursorIndexOfClothing);
            final String _tmpDistinctFeatures;
            _tmpDistinctFeatures = _cursor.getString(_cursorIndexOfDistinctFeatures);
            final String _tmpApproxAge;
            _tmpApproxAge = _cursor.getString(_cursorIndexOfApproxAge);
            final String _tmpHeight;
            _tmpHeight = _cursor.getString(_cursorIndexOfHeight);
            final String _tmpSkinTone;
            _tmpSkinTone = _cursor.getString(_cursorIndexOfSkinTone);
            final String _tmpVehicle;
            _tmpVehicle = _cursor.getString(_cursorIndexOfVehicle);
            final String _tmpLocation;
            _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
            final int _tmpPhotosCount;
            _tmpPhotosCount = _cursor.getInt(_cursorIndexOfPhotosCount);
            final boolean _tmpHasVoiceNote;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfHasVoiceNote);
            _tmpHasVoiceNote = _tmp != 0;
            final boolean _tmpShareOnSos;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfShareOnSos);
            _tmpShareOnSos = _tmp_1 != 0;
            final long _tmpTimestamp;
            _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp);
            final String _tmpPhotoPaths;
            _tmpPhotoPaths = _cursor.getString(_cursorIndexOfPhotoPaths);
            final String _tmpVoiceNotePath;
            _tmpVoiceNotePath = _cursor.getString(_cursorIndexOfVoiceNotePath);
            _item = new SuspectReport(_tmpId,_tmpSessionId,_tmpSuspectName,_tmpDescription,_tmpClothing,_tmpDistinctFeatures,_tmpApproxAge,_tmpHeight,_tmpSkinTone,_tmpVehicle,_tmpLocation,_tmpPhotosCount,_tmpHasVoiceNote,_tmpShareOnSos,_tmpTimestamp,_tmpPhotoPaths,_tmpVoiceNotePath);
            _result.add(_item);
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

  // Returns an empty list because every column maps directly to an int, long, boolean or String,
  // so no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
