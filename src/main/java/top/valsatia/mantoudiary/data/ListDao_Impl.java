/*
 * Stores and reads rows of the `lists` table through Room for `ListEntity` values, all on the one
 * `RoomDatabase` held in `__db`. `upsert` writes a single entity inside a transaction,
 * `observeAll` gives a `Flow` that re-runs its query whenever `lists` changes, and `all` does a
 * single suspending read. Both readers skip rows whose `deletedAt` is set and build each entity
 * from a row in the same way. `isInbox` is stored as the integer 1 or 0, `deletedAt` is a nullable
 * string, and `sortOrder` is written as a double but read back as a float.
 */
package top.valsatia.mantoudiary.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class ListDao_Impl implements ListDao {
  // The database that every query and transaction in this class runs on, passed to each adapter
  // and to `CoroutinesRoom`.
  private final RoomDatabase __db;

  // Pairs the insert and update statements below; Room's upsertion adapter tries the insert first
  // and, when it fails on a unique-key conflict, runs the update keyed on `id` instead.
  private final EntityUpsertionAdapter<ListEntity> __upsertionAdapterOfListEntity;

  public ListDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__upsertionAdapterOfListEntity = new EntityUpsertionAdapter<ListEntity>(new EntityInsertionAdapter<ListEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The column order here fixes the placeholder indexes 1 to 8 used in `bind`, so adding or
        // reordering a column means changing both together.
        return "INSERT INTO `lists` (`id`,`name`,`icon`,`colorToken`,`sortOrder`,`isInbox`,`serverVersion`,`deletedAt`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final ListEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getIcon());
        statement.bindString(4, entity.getColorToken());
        statement.bindDouble(5, entity.getSortOrder());
        // The boolean becomes 1 or 0; the readers treat any non-zero value as true.
        final int _tmp = entity.isInbox() ? 1 : 0;
        statement.bindLong(6, _tmp);
        statement.bindLong(7, entity.getServerVersion());
        // A null `deletedAt` is bound as SQL NULL, which is exactly what the readers' `deletedAt
        // IS NULL` filter keeps, so such a row stays visible.
        if (entity.getDeletedAt() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDeletedAt());
        }
      }
    }, new EntityDeletionOrUpdateAdapter<ListEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Eight placeholders set the columns and a ninth, in the WHERE clause, picks the row by
        // its current `id`.
        return "UPDATE `lists` SET `id` = ?,`name` = ?,`icon` = ?,`colorToken` = ?,`sortOrder` = ?,`isInbox` = ?,`serverVersion` = ?,`deletedAt` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final ListEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getName());
        statement.bindString(3, entity.getIcon());
        statement.bindString(4, entity.getColorToken());
        statement.bindDouble(5, entity.getSortOrder());
        final int _tmp = entity.isInbox() ? 1 : 0;
        statement.bindLong(6, _tmp);
        statement.bindLong(7, entity.getServerVersion());
        if (entity.getDeletedAt() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getDeletedAt());
        }
        // The same id is bound for the WHERE clause as for the `id` column, so an update never
        // moves a row to a new key.
        statement.bindString(9, entity.getId());
      }
    });
  }

  @Override
  public Object upsert(final ListEntity l, final Continuation<? super Unit> $completion) {
    // The `true` flag makes Room run the callable as a write inside a transaction, off the
    // caller's thread, and resume `$completion` with the result.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If `upsert` throws, `setTransactionSuccessful` is skipped and `endTransaction` in the
        // finally block rolls the write back.
        __db.beginTransaction();
        try {
          __upsertionAdapterOfListEntity.upsert(l);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<ListEntity>> observeAll() {
    // The inbox comes first, then lists in ascending `sortOrder`; ties have no defined order.
    final String _sql = "SELECT * FROM lists WHERE deletedAt IS NULL ORDER BY isInbox DESC, sortOrder";
    // The query has no parameters, hence zero bind arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Naming `lists` as the observed table makes Room re-invoke the callable after any write to
    // it, such as `upsert`, so collectors get a fresh list each time.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"lists"}, new Callable<List<ListEntity>>() {
      @Override
      @NonNull
      public List<ListEntity> call() throws Exception {
        // No cancellation signal is passed here, unlike `all`, so a running query is not cut
        // short.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfColorToken = CursorUtil.getColumnIndexOrThrow(_cursor, "colorToken");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfIsInbox = CursorUtil.getColumnIndexOrThrow(_cursor, "isInbox");
          final int _cursorIndexOfServerVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "serverVersion");
          final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
          // The cursor's row count presizes the list; an empty table yields an empty list, not
          // null.
          final List<ListEntity> _result = new ArrayList<ListEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ListEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpColorToken;
            _tmpColorToken = _cursor.getString(_cursorIndexOfColorToken);
            final float _tmpSortOrder;
            // Values written with `bindDouble` come back as floats, so a sort order such as 0.1 is
            // read at float precision.
            _tmpSortOrder = _cursor.getFloat(_cursorIndexOfSortOrder);
            final boolean _tmpIsInbox;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsInbox);
            _tmpIsInbox = _tmp != 0;
            final int _tmpServerVersion;
            _tmpServerVersion = _cursor.getInt(_cursorIndexOfServerVersion);
            final String _tmpDeletedAt;
            // The null check keeps a SQL NULL as a Java null rather than relying on `getString`.
            if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
              _tmpDeletedAt = null;
            } else {
              _tmpDeletedAt = _cursor.getString(_cursorIndexOfDeletedAt);
            }
            _item = new ListEntity(_tmpId,_tmpName,_tmpIcon,_tmpColorToken,_tmpSortOrder,_tmpIsInbox,_tmpServerVersion,_tmpDeletedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The statement is shared by every re-run of the callable, so it is released only when the
      // callable object is collected instead of after each query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object all(final Continuation<? super List<ListEntity>> $completion) {
    // No ORDER BY is given, so unlike `observeAll` the order of the returned rows is not defined.
    final String _sql = "SELECT * FROM lists WHERE deletedAt IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets cancelling the calling coroutine also cancel the running database query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ListEntity>>() {
      @Override
      @NonNull
      public List<ListEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          final int _cursorIndexOfColorToken = CursorUtil.getColumnIndexOrThrow(_cursor, "colorToken");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
          final int _cursorIndexOfIsInbox = CursorUtil.getColumnIndexOrThrow(_cursor, "isInbox");
          final int _cursorIndexOfServerVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "serverVersion");
          final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
          final List<ListEntity> _result = new ArrayList<ListEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ListEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final String _tmpIcon;
            _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
            final String _tmpColorToken;
            _tmpColorToken = _cursor.getString(_cursorIndexOfColorToken);
            final float _tmpSortOrder;
            _tmpSortOrder = _cursor.getFloat(_cursorIndexOfSortOrder);
            final boolean _tmpIsInbox;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsInbox);
            _tmpIsInbox = _tmp != 0;
            final int _tmpServerVersion;
            _tmpServerVersion = _cursor.getInt(_cursorIndexOfServerVersion);
            final String _tmpDeletedAt;
            if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
              _tmpDeletedAt = null;
            } else {
              _tmpDeletedAt = _cursor.getString(_cursorIndexOfDeletedAt);
            }
            _item = new ListEntity(_tmpId,_tmpName,_tmpIcon,_tmpColorToken,_tmpSortOrder,_tmpIsInbox,_tmpServerVersion,_tmpDeletedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // This statement serves a single query, so it is released in the finally block together
          // with the cursor, even when reading a row throws.
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed because every column maps to a string, number or boolean
    // directly.
    return Collections.emptyList();
  }
}
