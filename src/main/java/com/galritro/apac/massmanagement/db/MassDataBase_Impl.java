/*
 * Room database implementation backing the mass history and vehicle type tables. createOpenHelper
 * wires a schema-version-4 delegate that creates, drops and validates both tables and records the
 * schema identity hash, then hands it to the configured SQLite helper factory. The invalidation
 * tracker watches the same two table names. The DAO accessors build each DAO once, on first use.
 * clearAllTables empties both tables off the main thread and then compacts the file.
 */
package com.galritro.apac.massmanagement.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.galritro.apac.massmanagement.db.dao.MassHistoryDao;
import com.galritro.apac.massmanagement.db.dao.MassHistoryDao_Impl;
import com.galritro.apac.massmanagement.db.dao.VehicleTypeDao;
import com.galritro.apac.massmanagement.db.dao.VehicleTypeDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public final class MassDataBase_Impl extends MassDataBase {
  /**
   * Volatile, so a DAO published under the lock is seen fully built by threads that read it
   * without the lock.
   */
  private volatile MassHistoryDao _massHistoryDao;

  private volatile VehicleTypeDao _vehicleTypeDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 4 is the schema version this delegate creates and validates against.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Columns without NOT NULL (startLoc, endLoc, reference, scheme, valuesAltered,
        // axleMismatch, isTotalQtyOverWeight) accept null, and every other column must be given a
        // value. AUTOINCREMENT lets SQLite assign id and never reuse a deleted row's id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `massHistory` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `massConfigId` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `unit` TEXT NOT NULL, `isSingleQty` INTEGER NOT NULL, `axleQtys` TEXT NOT NULL, `totalQty` TEXT NOT NULL, `startLoc` TEXT, `endLoc` TEXT, `vehicleType` TEXT NOT NULL, `vehicleReg` TEXT NOT NULL, `vehicleState` TEXT NOT NULL, `reference` TEXT, `scheme` TEXT, `trailerIds` TEXT NOT NULL, `fetchedFromScales` INTEGER NOT NULL, `valuesAltered` INTEGER, `axleMismatch` INTEGER, `isTotalQtyOverWeight` INTEGER, `isOverWeight` INTEGER NOT NULL)");
        // The key is the pair (vehicleConfigId, massConfigId), so one vehicle config can appear
        // once per mass config.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `vehicleType` (`vehicleConfigId` INTEGER NOT NULL, `vehicleConfigVersion` INTEGER NOT NULL, `vehicleConfigName` TEXT NOT NULL, `massConfigId` INTEGER NOT NULL, `massConfigVersion` INTEGER NOT NULL, `massConfigName` TEXT NOT NULL, `axleCounts` TEXT NOT NULL, `axles` TEXT NOT NULL, `vehicleLayouts` TEXT NOT NULL, PRIMARY KEY(`vehicleConfigId`, `massConfigId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The string written here must equal the first hash passed to RoomOpenHelper below, since
        // the stored row is what Room checks on later opens.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"7cd7cdcbe66b1534fb6114556d87d26b\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the entity tables are dropped; room_master_table stays.
        _db.execSQL("DROP TABLE IF EXISTS `massHistory`");
        _db.execSQL("DROP TABLE IF EXISTS `vehicleType`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks may be null, so the loop runs only when callbacks exist.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is stored and the invalidation tracker set up before the user onOpen
        // callbacks run.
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
        // The expected schema is rebuilt column by column; the last argument is the column's
        // position in the primary key, or 0 when it is not part of it.
        final HashMap<String, TableInfo.Column> _columnsMassHistory = new HashMap<String, TableInfo.Column>(20);
        _columnsMassHistory.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsMassHistory.put("massConfigId", new TableInfo.Column("massConfigId", "INTEGER", true, 0));
        _columnsMassHistory.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0));
        _columnsMassHistory.put("unit", new TableInfo.Column("unit", "TEXT", true, 0));
        _columnsMassHistory.put("isSingleQty", new TableInfo.Column("isSingleQty", "INTEGER", true, 0));
        _columnsMassHistory.put("axleQtys", new TableInfo.Column("axleQtys", "TEXT", true, 0));
        _columnsMassHistory.put("totalQty", new TableInfo.Column("totalQty", "TEXT", true, 0));
        _columnsMassHistory.put("startLoc", new TableInfo.Column("startLoc", "TEXT", false, 0));
        _columnsMassHistory.put("endLoc", new TableInfo.Column("endLoc", "TEXT", false, 0));
        _columnsMassHistory.put("vehicleType", new TableInfo.Column("vehicleType", "TEXT", true, 0));
        _columnsMassHistory.put("vehicleReg", new TableInfo.Column("vehicleReg", "TEXT", true, 0));
        _columnsMassHistory.put("vehicleState", new TableInfo.Column("vehicleState", "TEXT", true, 0));
        _columnsMassHistory.put("reference", new TableInfo.Column("reference", "TEXT", false, 0));
        _columnsMassHistory.put("scheme", new TableInfo.Column("scheme", "TEXT", false, 0));
        _columnsMassHistory.put("trailerIds", new TableInfo.Column("trailerIds", "TEXT", true, 0));
        _columnsMassHistory.put("fetchedFromScales", new TableInfo.Column("fetchedFromScales", "INTEGER", true, 0));
        _columnsMassHistory.put("valuesAltered", new TableInfo.Column("valuesAltered", "INTEGER", false, 0));
        _columnsMassHistory.put("axleMismatch", new TableInfo.Column("axleMismatch", "INTEGER", false, 0));
        _columnsMassHistory.put("isTotalQtyOverWeight", new TableInfo.Column("isTotalQtyOverWeight", "INTEGER", false, 0));
        _columnsMassHistory.put("isOverWeight", new TableInfo.Column("isOverWeight", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMassHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMassHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMassHistory = new TableInfo("massHistory", _columnsMassHistory, _foreignKeysMassHistory, _indicesMassHistory);
        final TableInfo _existingMassHistory = TableInfo.read(_db, "massHistory");
        // Any difference in columns, types, nullability, keys, foreign keys or indices fails the
        // open, with both schemas in the message.
        if (! _infoMassHistory.equals(_existingMassHistory)) {
          throw new IllegalStateException("Migration didn't properly handle massHistory(com.galritro.apac.massmanagement.db.entity.MassHistory).\n"
                  + " Expected:\n" + _infoMassHistory + "\n"
                  + " Found:\n" + _existingMassHistory);
        }
        final HashMap<String, TableInfo.Column> _columnsVehicleType = new HashMap<String, TableInfo.Column>(9);
        _columnsVehicleType.put("vehicleConfigId", new TableInfo.Column("vehicleConfigId", "INTEGER", true, 1));
        _columnsVehicleType.put("vehicleConfigVersion", new TableInfo.Column("vehicleConfigVersion", "INTEGER", true, 0));
        _columnsVehicleType.put("vehicleConfigName", new TableInfo.Column("vehicleConfigName", "TEXT", true, 0));
        // Position 2 makes massConfigId the second part of the composite key, matching the CREATE
        // TABLE order.
        _columnsVehicleType.put("massConfigId", new TableInfo.Column("massConfigId", "INTEGER", true, 2));
        _columnsVehicleType.put("massConfigVersion", new TableInfo.Column("massConfigVersion", "INTEGER", true, 0));
        _columnsVehicleType.put("massConfigName", new TableInfo.Column("massConfigName", "TEXT", true, 0));
        _columnsVehicleType.put("axleCounts", new TableInfo.Column("axleCounts", "TEXT", true, 0));
        _columnsVehicleType.put("axles", new TableInfo.Column("axles", "TEXT", true, 0));
        _columnsVehicleType.put("vehicleLayouts", new TableInfo.Column("vehicleLayouts", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVehicleType = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVehicleType = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVehicleType = new TableInfo("vehicleType", _columnsVehicleType, _foreignKeysVehicleType, _indicesVehicleType);
        final TableInfo _existingVehicleType = TableInfo.read(_db, "vehicleType");
        if (! _infoVehicleType.equals(_existingVehicleType)) {
          throw new IllegalStateException("Migration didn't properly handle vehicleType(com.galritro.apac.massmanagement.db.entity.VehicleType).\n"
                  + " Expected:\n" + _infoVehicleType + "\n"
                  + " Found:\n" + _existingVehicleType);
        }
      }
    }, "7cd7cdcbe66b1534fb6114556d87d26b", "214eb5f650ef50c86a65b43f2b1ed025");
    // configuration.name is the file name; the callback above runs the create, open and validation
    // steps.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration decides the concrete SQLite helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These names must match the tables created above for change notifications to reach observers.
    return new InvalidationTracker(this, "massHistory","vehicleType");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, since deleting and vacuuming block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Both deletes share one transaction, so either both tables are emptied or neither is.
      _db.execSQL("DELETE FROM `massHistory`");
      _db.execSQL("DELETE FROM `vehicleType`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after endTransaction, so the checkpoint flushes the committed deletes from the
      // write-ahead log.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite rejects VACUUM inside a transaction, so it is skipped while an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public MassHistoryDao massHistoryDao() {
    // Double-checked locking: the unlocked read serves the common case, and the re-check under the
    // lock keeps two threads from each creating a DAO.
    if (_massHistoryDao != null) {
      return _massHistoryDao;
    } else {
      synchronized(this) {
        if(_massHistoryDao == null) {
          _massHistoryDao = new MassHistoryDao_Impl(this);
        }
        return _massHistoryDao;
      }
    }
  }

  @Override
  public VehicleTypeDao vehicleTypeDao() {
    // Same lazy, lock-guarded creation as massHistoryDao, sharing the lock on this database.
    if (_vehicleTypeDao != null) {
      return _vehicleTypeDao;
    } else {
      synchronized(this) {
        if(_vehicleTypeDao == null) {
          _vehicleTypeDao = new VehicleTypeDao_Impl(this);
        }
        return _vehicleTypeDao;
      }
    }
  }
}
