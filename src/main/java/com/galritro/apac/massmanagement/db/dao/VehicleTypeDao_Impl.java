/*
 * Stores and reads VehicleType rows in the Room table vehicleType. Writes bind each entity's
 * fields to an INSERT OR REPLACE statement, turning its three list fields into strings through the
 * converters; reads map each cursor row back into a VehicleType by column name, running the same
 * converters in reverse. Inserts and deletes each run in their own transaction on the shared
 * RoomDatabase, and both delete statements are reusable prepared statements that are acquired
 * before use and released afterwards. getVehicleTypes returns LiveData that is recomputed on the
 * database's query executor whenever the table changes, while getVehicleTypesIMD and
 * getVehicleType query on the calling thread.
 */
package com.galritro.apac.massmanagement.db.dao;

import android.database.Cursor;

import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.galritro.apac.massmanagement.db.entity.Axle;
import com.galritro.apac.massmanagement.db.entity.AxleCount;
import com.galritro.apac.massmanagement.db.entity.VehicleLayout;
import com.galritro.apac.massmanagement.db.entity.VehicleType;
import com.galritro.apac.massmanagement.db.typeconverters.AxleCountTypeConverter;
import com.galritro.apac.massmanagement.db.typeconverters.AxleTypeConverter;
import com.galritro.apac.massmanagement.db.typeconverters.VehicleLayoutTypeConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VehicleTypeDao_Impl implements VehicleTypeDao {
  private final RoomDatabase __db;

  // Declared raw, which is what the unchecked suppression above covers; the constructor assigns it
  // an adapter typed for VehicleType.
  private final EntityInsertionAdapter __insertionAdapterOfVehicleType;

  // Each converter has one instance, shared by the insert binding and all three readers. A change
  // to a converter's string format therefore affects both directions, and rows already stored in
  // the old format would still be parsed by the new to().
  private final AxleCountTypeConverter __axleCountTypeConverter = new AxleCountTypeConverter();

  private final AxleTypeConverter __axleTypeConverter = new AxleTypeConverter();

  private final VehicleLayoutTypeConverter __vehicleLayoutTypeConverter = new VehicleLayoutTypeConverter();

  // Compiled once and reused across calls; every acquire must be paired with a release, as the
  // delete methods do in their finally blocks.
  private final SharedSQLiteStatement __preparedStmtOfDeleteVehicleTypeById;

  private final SharedSQLiteStatement __preparedStmtOfClearVehicleTypes;

  public VehicleTypeDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The column order in the INSERT fixes the bind indexes 1 to 9 below, so adding or moving a
    // column means changing both together.
    this.__insertionAdapterOfVehicleType = new EntityInsertionAdapter<VehicleType>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that conflicts with the table's key constraints replace the
        // existing row instead of raising an error, so inserting the same key twice acts as an
        // update.
        return "INSERT OR REPLACE INTO `vehicleType`(`vehicleConfigId`,`vehicleConfigVersion`,`vehicleConfigName`,`massConfigId`,`massConfigVersion`,`massConfigName`,`axleCounts`,`axles`,`vehicleLayouts`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VehicleType value) {
        // Ids and versions come from primitive getters, so they are bound directly as longs and
        // never as NULL.
        stmt.bindLong(1, value.getVehicleConfigId());
        stmt.bindLong(2, value.getVehicleConfigVersion());
        // Null names are routed to bindNull so that bindString only ever receives a non-null
        // value; the column is then stored as SQL NULL.
        if (value.getVehicleConfigName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getVehicleConfigName());
        }
        stmt.bindLong(4, value.getMassConfigId());
        stmt.bindLong(5, value.getMassConfigVersion());
        if (value.getMassConfigName() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMassConfigName());
        }
        final String _tmp;
        // The converter's from() serialises the list to a string, and a null result is stored as
        // NULL; on the read side that NULL comes back as null and is passed to to().
        _tmp = __axleCountTypeConverter.from(value.getAxleCounts());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __axleTypeConverter.from(value.getAxles());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = __vehicleLayoutTypeConverter.from(value.getVehicleLayouts());
        if (_tmp_2 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_2);
        }
      }
    };
    // Both ids must match for a row to be deleted: the pair (3, 7) removes rows with
    // vehicleConfigId 3 and massConfigId 7, but not a row with (3, 8).
    this.__preparedStmtOfDeleteVehicleTypeById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM vehicleType WHERE vehicleConfigId = ? AND massConfigId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearVehicleTypes = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM vehicleType";
        return _query;
      }
    };
  }

  @Override
  public void insertVehicleType(VehicleType vehicleType) {
    // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
    // back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfVehicleType.insert(vehicleType);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteVehicleTypeById(int vehicleConfigId, int massConfigId) {
    // The statement is acquired before the transaction starts and released in the finally block
    // after endTransaction, so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteVehicleTypeById.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Bind indexes are 1-based and follow the order of the ? placeholders in the DELETE:
      // vehicleConfigId first, then massConfigId.
      _stmt.bindLong(_argIndex, vehicleConfigId);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, massConfigId);
      // The affected-row count is discarded, so deleting a pair that does not exist simply does
      // nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteVehicleTypeById.release(_stmt);
    }
  }

  @Override
  public void clearVehicleTypes() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearVehicleTypes.acquire();
    __db.beginTransaction();
    try {
      // Removes every row; once the transaction commits, the invalidation tracker notifies any
      // LiveData observing vehicleType.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearVehicleTypes.release(_stmt);
    }
  }

  @Override
  public LiveData<List<VehicleType>> getVehicleTypes() {
    // NOCASE makes the ordering ignore ASCII case, so "bus", "Truck", "car" come back as bus, car,
    // Truck; rows with a NULL name sort first in ascending order.
    final String _sql = "SELECT * FROM vehicleType ORDER BY vehicleConfigName COLLATE NOCASE ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // compute() runs on the query executor rather than the caller's thread, and its list is
    // published as the LiveData's value.
    return new ComputableLiveData<List<VehicleType>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<VehicleType> compute() {
        // The observer is created and registered only on the first compute. It is added as a weak
        // observer, so the tracker does not keep this object alive, and each change to vehicleType
        // calls invalidate(), which schedules a fresh compute.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("vehicleType") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Every recompute reruns the same acquired statement, so it cannot be released here and is
        // kept until finalize.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfVehicleConfigId = _cursor.getColumnIndexOrThrow("vehicleConfigId");
          final int _cursorIndexOfVehicleConfigVersion = _cursor.getColumnIndexOrThrow("vehicleConfigVersion");
          final int _cursorIndexOfVehicleConfigName = _cursor.getColumnIndexOrThrow("vehicleConfigName");
          final int _cursorIndexOfMassConfigId = _cursor.getColumnIndexOrThrow("massConfigId");
          final int _cursorIndexOfMassConfigVersion = _cursor.getColumnIndexOrThrow("massConfigVersion");
          final int _cursorIndexOfMassConfigName = _cursor.getColumnIndexOrThrow("massConfigName");
          final int _cursorIndexOfAxleCounts = _cursor.getColumnIndexOrThrow("axleCounts");
          final int _cursorIndexOfAxles = _cursor.getColumnIndexOrThrow("axles");
          final int _cursorIndexOfVehicleLayouts = _cursor.getColumnIndexOrThrow("vehicleLayouts");
          // Sized to the row count so that the list is not grown while rows are added.
          final List<VehicleType> _result = new ArrayList<VehicleType>(_cursor.getCount());
          // The cursor starts before the first row, so an empty table yields an empty list, never
          // null.
          while (_cursor.moveToNext()) {
            final int _tmpVehicleConfigId;
            _tmpVehicleConfigId = _cursor.getInt(_cursorIndexOfVehicleConfigId);
            final int _tmpVehicleConfigVersion;
            _tmpVehicleConfigVersion = _cursor.getInt(_cursorIndexOfVehicleConfigVersion);
            final String _tmpVehicleConfigName;
            // getString returns null for a NULL column, so a name bound with bindNull on insert
            // comes back as null.
            _tmpVehicleConfigName = _cursor.getString(_cursorIndexOfVehicleConfigName);
            final int _tmpMassConfigId;
            _tmpMassConfigId = _cursor.getInt(_cursorIndexOfMassConfigId);
            final int _tmpMassConfigVersion;
            _tmpMassConfigVersion = _cursor.getInt(_cursorIndexOfMassConfigVersion);
            final String _tmpMassConfigName;
            _tmpMassConfigName = _cursor.getString(_cursorIndexOfMassConfigName);
            final List<AxleCount> _tmpAxleCounts;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfAxleCounts);
            _tmpAxleCounts = __axleCountTypeConverter.to(_tmp);
            final List<Axle> _tmpAxles;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfAxles);
            _tmpAxles = __axleTypeConverter.to(_tmp_1);
            final List<VehicleLayout> _tmpVehicleLayouts;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfVehicleLayouts);
            _tmpVehicleLayouts = __vehicleLayoutTypeConverter.to(_tmp_2);
            final VehicleType _item;
            _item = new VehicleType(_tmpVehicleConfigId,_tmpVehicleConfigVersion,_tmpVehicleConfigName,_tmpMassConfigId,_tmpMassConfigVersion,_tmpMassConfigName,_tmpAxleCounts,_tmpAxles,_tmpVehicleLayouts);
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
    }.getLiveData();
  }

  @Override
  public List<VehicleType> getVehicleTypesIMD() {
    final String _sql = "SELECT * FROM vehicleType ORDER BY vehicleConfigName COLLATE NOCASE ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfVehicleConfigId = _cursor.getColumnIndexOrThrow("vehicleConfigId");
      final int _cursorIndexOfVehicleConfigVersion = _cursor.getColumnIndexOrThrow("vehicleConfigVersion");
      final int _cursorIndexOfVehicleConfigName = _cursor.getColumnIndexOrThrow("vehicleConfigName");
      final int _cursorIndexOfMassConfigId = _cursor.getColumnIndexOrThrow("massConfigId");
      final int _cursorIndexOfMassConfigVersion = _cursor.getColumnIndexOrThrow("massConfigVersion");
      final int _cursorIndexOfMassConfigName = _cursor.getColumnIndexOrThrow("massConfigName");
      final int _cursorIndexOfAxleCounts = _cursor.getColumnIndexOrThrow("axleCounts");
      final int _cursorIndexOfAxles = _cursor.getColumnIndexOrThrow("axles");
      final int _cursorIndexOfVehicleLayouts = _cursor.getColumnIndexOrThrow("vehicleLayouts");
      final List<VehicleType> _result = new ArrayList<VehicleType>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final int _tmpVehicleConfigId;
        _tmpVehicleConfigId = _cursor.getInt(_cursorIndexOfVehicleConfigId);
        final int _tmpVehicleConfigVersion;
        _tmpVehicleConfigVersion = _cursor.getInt(_cursorIndexOfVehicleConfigVersion);
        final String _tmpVehicleConfigName;
        _tmpVehicleConfigName = _cursor.getString(_cursorIndexOfVehicleConfigName);
        final int _tmpMassConfigId;
        _tmpMassConfigId = _cursor.getInt(_cursorIndexOfMassConfigId);
        final int _tmpMassConfigVersion;
        _tmpMassConfigVersion = _cursor.getInt(_cursorIndexOfMassConfigVersion);
        final String _tmpMassConfigName;
        _tmpMassConfigName = _cursor.getString(_cursorIndexOfMassConfigName);
        final List<AxleCount> _tmpAxleCounts;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfAxleCounts);
        _tmpAxleCounts = __axleCountTypeConverter.to(_tmp);
        final List<Axle> _tmpAxles;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfAxles);
        _tmpAxles = __axleTypeConverter.to(_tmp_1);
        final List<VehicleLayout> _tmpVehicleLayouts;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfVehicleLayouts);
        _tmpVehicleLayouts = __vehicleLayoutTypeConverter.to(_tmp_2);
        final VehicleType _item;
        _item = new VehicleType(_tmpVehicleConfigId,_tmpVehicleConfigVersion,_tmpVehicleConfigName,_tmpMassConfigId,_tmpMassConfigVersion,_tmpMassConfigName,_tmpAxleCounts,_tmpAxles,_tmpVehicleLayouts);
        _result.add(_item);
      }
      // An empty table gives an empty list.
      return _result;
    } finally {
      _cursor.close();
      // Released after the cursor is closed, in finally, so the pooled statement is returned even
      // if mapping a row throws.
      _statement.release();
    }
  }

  @Override
  public VehicleType getVehicleType(int vehicleConfigId, int massConfigId) {
    // Two bound arguments select one vehicle/mass configuration pair; the ids are bound before the
    // query runs, in placeholder order.
    final String _sql = "SELECT * FROM vehicleType WHERE vehicleConfigId = ? AND massConfigId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, vehicleConfigId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, massConfigId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfVehicleConfigId = _cursor.getColumnIndexOrThrow("vehicleConfigId");
      final int _cursorIndexOfVehicleConfigVersion = _cursor.getColumnIndexOrThrow("vehicleConfigVersion");
      final int _cursorIndexOfVehicleConfigName = _cursor.getColumnIndexOrThrow("vehicleConfigName");
      final int _cursorIndexOfMassConfigId = _cursor.getColumnIndexOrThrow("massConfigId");
      final int _cursorIndexOfMassConfigVersion = _cursor.getColumnIndexOrThrow("massConfigVersion");
      final int _cursorIndexOfMassConfigName = _cursor.getColumnIndexOrThrow("massConfigName");
      final int _cursorIndexOfAxleCounts = _cursor.getColumnIndexOrThrow("axleCounts");
      final int _cursorIndexOfAxles = _cursor.getColumnIndexOrThrow("axles");
      final int _cursorIndexOfVehicleLayouts = _cursor.getColumnIndexOrThrow("vehicleLayouts");
      final VehicleType _result;
      // moveToFirst is false when no row matches, which makes the method return null. When rows
      // match, only the first one is mapped.
      if(_cursor.moveToFirst()) {
        final int _tmpVehicleConfigId;
        _tmpVehicleConfigId = _cursor.getInt(_cursorIndexOfVehicleConfigId);
        final int _tmpVehicleConfigVersion;
        _tmpVehicleConfigVersion = _cursor.getInt(_cursorIndexOfVehicleConfigVersion);
        final String _tmpVehicleConfigName;
        _tmpVehicleConfigName = _cursor.getString(_cursorIndexOfVehicleConfigName);
        final int _tmpMassConfigId;
        _tmpMassConfigId = _cursor.getInt(_cursorIndexOfMassConfigId);
        final int _tmpMassConfigVersion;
        _tmpMassConfigVersion = _cursor.getInt(_cursorIndexOfMassConfigVersion);
        final String _tmpMassConfigName;
        _tmpMassConfigName = _cursor.getString(_cursorIndexOfMassConfigName);
        final List<AxleCount> _tmpAxleCounts;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfAxleCounts);
        _tmpAxleCounts = __axleCountTypeConverter.to(_tmp);
        final List<Axle> _tmpAxles;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfAxles);
        _tmpAxles = __axleTypeConverter.to(_tmp_1);
        final List<VehicleLayout> _tmpVehicleLayouts;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfVehicleLayouts);
        _tmpVehicleLayouts = __vehicleLayoutTypeConverter.to(_tmp_2);
        _result = new VehicleType(_tmpVehicleConfigId,_tmpVehicleConfigVersion,_tmpVehicleConfigName,_tmpMassConfigId,_tmpMassConfigVersion,_tmpMassConfigName,_tmpAxleCounts,_tmpAxles,_tmpVehicleLayouts);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
