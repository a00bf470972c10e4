/*
 * Implements CommonDatabase on Room's open helper. The delegate in createOpenHelper builds the
 * tables on first creation, checks the existing config table on migration, and records the open
 * database. The invalidation tracker watches config, and configDao lazily builds one shared DAO.
 * The schema in createAllTables and the expected columns in validateMigration describe the same
 * table, so they must change together.
 */
package com.galritro.apac.common.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.galritro.apac.common.db.dao.ConfigDao;
import com.galritro.apac.common.db.dao.ConfigDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Room database over the config table. The DAO is created once, on first request, and then shared.
 */
public final class CommonDatabase_Impl extends CommonDatabase {
  /**
   * volatile, so a thread that reads a non-null value outside the lock sees a fully built DAO.
   */
  private volatile ConfigDao _configDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version 1 matches the version in the @Database annotation on CommonDatabase.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The NOT NULL columns mirror the non-null properties of Config; value, source and
        // updatedAt are nullable.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `config` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `companyId` INTEGER NOT NULL, `userId` INTEGER NOT NULL, `environment` TEXT NOT NULL, `scope` TEXT NOT NULL, `key` TEXT NOT NULL, `value` TEXT, `source` TEXT, `createdAt` TEXT NOT NULL, `updatedAt` TEXT)");
        // The unique index makes an insert for an existing (environment, scope, key) replace it.
        _db.execSQL("CREATE UNIQUE INDEX `index_config_environment_scope_key` ON `config` (`environment`, `scope`, `key`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id leaves a single row however often this runs.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"ea7987c4363e1fb0deb0e54192d764ce\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `config`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the tracker initialised before the registered callbacks run,
        // so those callbacks already see a tracked database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Describes the table as this code expects it. Each Column gives the name, type, not-null
        // flag and primary key position: 1 for id and 0 for the rest.
        final HashMap<String, TableInfo.Column> _columnsConfig = new HashMap<String, TableInfo.Column>(10);
        _columnsConfig.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsConfig.put("companyId", new TableInfo.Column("companyId", "INTEGER", true, 0));
        _columnsConfig.put("userId", new TableInfo.Column("userId", "INTEGER", true, 0));
        _columnsConfig.put("environment", new TableInfo.Column("environment", "TEXT", true, 0));
        _columnsConfig.put("scope", new TableInfo.Column("scope", "TEXT", true, 0));
        _columnsConfig.put("key", new TableInfo.Column("key", "TEXT", true, 0));
        _columnsConfig.put("value", new TableInfo.Column("value", "TEXT", false, 0));
        _columnsConfig.put("source", new TableInfo.Column("source", "TEXT", false, 0));
        _columnsConfig.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0));
        _columnsConfig.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConfig = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConfig = new HashSet<TableInfo.Index>(1);
        _indicesConfig.add(new TableInfo.Index("index_config_environment_scope_key", true, Arrays.asList("environment","scope","key")));
        final TableInfo _infoConfig = new TableInfo("config", _columnsConfig, _foreignKeysConfig, _indicesConfig);
        // Reads the schema actually on disk. Any difference in columns, nullability or the unique
        // index fails the open, with both versions in the message.
        final TableInfo _existingConfig = TableInfo.read(_db, "config");
        if (! _infoConfig.equals(_existingConfig)) {
          throw new IllegalStateException("Migration didn't properly handle config(com.galritro.apac.common.db.model.Config).\n"
                  + " Expected:\n" + _infoConfig + "\n"
                  + " Found:\n" + _existingConfig);
        }
      }
    }, "ea7987c4363e1fb0deb0e54192d764ce", "2245023265ae4cf87d02c8b6ba991139");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper calls the delegate above when the file is created, opened or upgraded.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Listing config lets LiveData queries rerun after writes to that table.
    return new InvalidationTracker(this, "config");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, even though CommonDatabase allows main-thread
    // queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `config`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally after the transaction ends: the checkpoint flushes the write-ahead log.
      // VACUUM cannot run inside a transaction, so it is skipped while an outer one is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ConfigDao configDao() {
    // Takes the fast path without locking once the DAO exists; the check is repeated under the
    // lock so two first callers still create one instance.
    if (_configDao != null) {
      return _configDao;
    } else {
      synchronized(this) {
        if(_configDao == null) {
          _configDao = new ConfigDao_Impl(this);
        }
        return _configDao;
      }
    }
  }
}
