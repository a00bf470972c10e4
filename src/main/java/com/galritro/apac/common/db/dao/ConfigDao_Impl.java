/*
 * Implements ConfigDao with statements set up once per DAO: an insertion adapter for add, and
 * shared statements for setString and delete. The shared statements are acquired per call and
 * released in finally. Every write runs in its own transaction. findConfig, findConfigLiveData and
 * delete bind their (environment, scope, key) arguments through bindKey. The two reads turn the
 * first row into a Config through readConfig, so a missing row gives null. The LiveData reruns its
 * query on the database's query executor whenever config is invalidated.
 */
package com.galritro.apac.common.db.dao;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galritro.apac.common.db.model.Config;

import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class ConfigDao_Impl implements ConfigDao {
  /**
   * Used for transactions, queries and the invalidation tracker for the whole life of the DAO.
   */
  private final RoomDatabase __db;

  /**
   * Reused across inserts; it builds its statement from createQuery and binds each Config through
   * bind.
   */
  private final EntityInsertionAdapter __insertionAdapterOfConfig;

  /**
   * A SharedSQLiteStatement reuses one compiled statement while it is free, so each acquire needs
   * a matching release.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetString;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public ConfigDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConfig = new EntityInsertionAdapter<Config>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 becomes NULL, so SQLite assigns a fresh one. OR REPLACE drops any row that
        // clashes on the id or on (environment, scope, key).
        return "INSERT OR REPLACE INTO `config`(`id`,`companyId`,`userId`,`environment`,`scope`,`key`,`value`,`source`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Config value) {
        // Indexes 1 to 10 follow the column list in createQuery. A Config read back keeps its id,
        // so adding it again replaces that same row.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getCompanyId());
        stmt.bindLong(3, value.getUserId());
        // A NULL bound here would fail the NOT NULL constraint on environment, scope, key or
        // createdAt.
        if (value.getEnvironment() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getEnvironment());
        }
        if (value.getScope() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getScope());
        }
        if (value.getKey() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getKey());
        }
        // value, source and updatedAt are nullable columns, so a null is stored as NULL.
        if (value.getValue() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getValue());
        }
        if (value.getSource() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getSource());
        }
        if (value.getCreatedAt() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getCreatedAt());
        }
        if (value.getUpdatedAt() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getUpdatedAt());
        }
      }
    };
    this.__preparedStmtOfSetString = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches by id, so the caller needs the row's id, e.g. from findConfig.
        final String _query = "UPDATE config SET value = ?, updatedAt = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM config WHERE environment = ? AND scope = ? AND `key` = ?";
        return _query;
      }
    };
  }

  @Override
  public void add(final Config config) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfConfig.insert(config);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void add(final List<Config> configs) {
    // All rows are written in one transaction, or none are.
    __db.beginTransaction();
    try {
      __insertionAdapterOfConfig.insert(configs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void setString(final long id, final String value, final String updatedAt) {
    // Acquired before the transaction and released in finally, so the shared statement is freed
    // even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetString.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Arguments follow the query order: value, updatedAt, then id. A null value sets the column
      // to NULL.
      if (value == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, value);
      }
      _argIndex = 2;
      if (updatedAt == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, updatedAt);
      }
      _argIndex = 3;
      _stmt.bindLong(_argIndex, id);
      // The count of changed rows is ignored: an unknown id changes nothing and raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetString.release(_stmt);
    }
  }

  @Override
  public void delete(final String env, final String scope, final String key) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      bindKey(_stmt, env, scope, key);
      // Deletes at most one row, since the unique index allows one per triple; with no match it
      // does nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public Config findConfig(final String env, final String scope, final String key) {
    final String _sql = "SELECT * FROM config WHERE environment = ? AND scope = ? AND `key` = ?";
    // The query object comes from a pool sized by argument count, and release in finally returns
    // it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    bindKey(_statement, env, scope, key);
    // Runs synchronously on the calling thread.
    final Cursor _cursor = __db.query(_statement);
    try {
      return readConfig(_cursor);
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<Config> findConfigLiveData(final String env, final String scope, final String key) {
    final String _sql = "SELECT * FROM config WHERE environment = ? AND scope = ? AND `key` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    // Arguments are bound once here, and every recompute reuses the same statement.
    bindKey(_statement, env, scope, key);
    // compute runs on the query executor when the LiveData becomes active, and again after each
    // invalidate.
    return new ComputableLiveData<Config>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected Config compute() {
        // The tracker holds the observer weakly; this field keeps it alive with the LiveData.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("config") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Any write to config, not only to this triple, marks the data stale and reruns the
              // query.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          return readConfig(_cursor);
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is handed back only when this object is garbage collected.
        _statement.release();
      }
    }.getLiveData();
  }

  // Binds the (environment, scope, key) triple to arguments 1 to 3.
  private static void bindKey(final SupportSQLiteProgram _stmt, final String env, final String scope, final String key) {
    // Collecting the arguments in an array lets one null check serve all three; index i binds to
    // placeholder i + 1.
    final String[] _args = {env, scope, key};
    for (int _i = 0; _i < 3; _i++) {
      // A null argument binds NULL, and since NULL = NULL is not true in SQL, such a lookup
      // matches no row.
      if (_args[_i] == null) {
        _stmt.bindNull(_i + 1);
      } else {
        _stmt.bindString(_i + 1, _args[_i]);
      }
    }
  }

  // Reads the first row, or returns null when there is none.
  private static Config readConfig(final Cursor _cursor) {
    // Column indexes are resolved by name before moving the cursor, so a cursor missing a column
    // throws even when it has no rows.
    final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
    final int _cursorIndexOfCompanyId = _cursor.getColumnIndexOrThrow("companyId");
    final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
    final int _cursorIndexOfEnvironment = _cursor.getColumnIndexOrThrow("environment");
    final int _cursorIndexOfScope = _cursor.getColumnIndexOrThrow("scope");
    final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
    final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
    final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("source");
    final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
    final int _cursorIndexOfUpdatedAt = _cursor.getColumnIndexOrThrow("updatedAt");
    // Only the first row is read; the unique index allows at most one.
    if (!_cursor.moveToFirst()) {
      return null;
    }
    final Config _result = new Config();
    _result.setId(_cursor.getLong(_cursorIndexOfId));
    _result.setCompanyId(_cursor.getLong(_cursorIndexOfCompanyId));
    _result.setUserId(_cursor.getLong(_cursorIndexOfUserId));
    _result.setEnvironment(_cursor.getString(_cursorIndexOfEnvironment));
    _result.setScope(_cursor.getString(_cursorIndexOfScope));
    _result.setKey(_cursor.getString(_cursorIndexOfKey));
    // getString returns null for a NULL value, source or updatedAt, matching the nullable
    // properties.
    _result.setValue(_cursor.getString(_cursorIndexOfValue));
    _result.setSource(_cursor.getString(_cursorIndexOfSource));
    _result.setCreatedAt(_cursor.getString(_cursorIndexOfCreatedAt));
    _result.setUpdatedAt(_cursor.getString(_cursorIndexOfUpdatedAt));
    return _result;
  }
}
