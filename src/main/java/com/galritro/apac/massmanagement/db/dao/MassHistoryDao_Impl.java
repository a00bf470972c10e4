/*
 * Stores and reads mass-reading records in the massHistory table through Room. An insertion
 * adapter copies each MassHistory field into one of twenty bind slots. A shared statement deletes
 * a row by id. A query turns every row back into a MassHistory, newest first. The two converter
 * instances work both ways: they turn axle quantities and trailer ids into strings on write and
 * back on read. The read side is LiveData that reruns its query on Room's query executor whenever
 * Room reports a change to massHistory, so inserts and deletes made here reach its observers.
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

import com.google.gson.JsonArray;
import com.galritro.apac.massmanagement.db.entity.AxleQuantity;
import com.galritro.apac.massmanagement.db.entity.MassHistory;
import com.galritro.apac.massmanagement.db.typeconverters.AxleQuantityConverter;
import com.galritro.apac.massmanagement.db.typeconverters.TypeConverters;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The adapter field is declared with a raw type, so the insert call on it would otherwise raise an
 * unchecked warning.
 */
@SuppressWarnings("unchecked")
public final class MassHistoryDao_Impl implements MassHistoryDao {
  private final RoomDatabase __db;

  /**
   * Built once per DAO and reused for every insert; its bind method must fill slots in the same
   * order as the column list in its query.
   */
  private final EntityInsertionAdapter __insertionAdapterOfMassHistory;

  /**
   * Room reuses the compiled DELETE through acquire and release instead of compiling it on each
   * call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  /**
   * One converter instance serves every row written or read by this DAO.
   */
  private final AxleQuantityConverter __axleQuantityConverter = new AxleQuantityConverter();

  private final TypeConverters __typeConverters = new TypeConverters();

  public MassHistoryDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMassHistory = new EntityInsertionAdapter<MassHistory>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so an entity that was never saved inserts NULL into
        // id and SQLite can choose the key when id is an integer primary key. OR ABORT makes a
        // constraint conflict throw instead of replacing the existing row.
        return "INSERT OR ABORT INTO `massHistory`(`id`,`massConfigId`,`createdAt`,`unit`,`isSingleQty`,`axleQtys`,`totalQty`,`startLoc`,`endLoc`,`vehicleType`,`vehicleReg`,`vehicleState`,`reference`,`scheme`,`trailerIds`,`fetchedFromScales`,`valuesAltered`,`axleMismatch`,`isTotalQtyOverWeight`,`isOverWeight`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MassHistory value) {
        // Slot numbers are 1-based and follow the column list above: slot 1 is id, slot 20 is
        // isOverWeight.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getMassConfigId());
        stmt.bindLong(3, value.getCreatedAt());
        if (value.getUnit() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getUnit());
        }
        // SQLite has no boolean type, so non-null flags are stored as 1 for true and 0 for false.
        final int _tmp;
        _tmp = value.isSingleQty() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        // The converter's string is stored as text; if it returns null the column gets NULL rather
        // than an empty string.
        final String _tmp_1 = __axleQuantityConverter.from(value.getAxleQtys());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
        if (value.getTotalQty() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getTotalQty());
        }
        if (value.getStartLoc() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getStartLoc());
        }
        if (value.getEndLoc() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getEndLoc());
        }
        if (value.getVehicleType() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getVehicleType());
        }
        if (value.getVehicleReg() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getVehicleReg());
        }
        if (value.getVehicleState() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getVehicleState());
        }
        if (value.getReference() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getReference());
        }
        if (value.getScheme() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getScheme());
        }
        final String _tmp_2 = __typeConverters.fromJsonArr(value.getTrailerIds());
        if (_tmp_2 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_2);
        }
        final int _tmp_3;
        _tmp_3 = value.getFetchedFromScales() ? 1 : 0;
        stmt.bindLong(16, _tmp_3);
        // A nullable Boolean has three states. Boolean.TRUE becomes 1, Boolean.FALSE becomes 0,
        // and null stays NULL, so the read side can tell an unknown value from false.
        final Integer _tmp_4;
        if (value.getValuesAltered() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = value.getValuesAltered() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, _tmp_4);
        }
        final Integer _tmp_5;
        if (value.getAxleMismatch() == null) {
          _tmp_5 = null;
        } else {
          _tmp_5 = value.getAxleMismatch() ? 1 : 0;
        }
        if (_tmp_5 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, _tmp_5);
        }
        final Integer _tmp_6;
        if (value.isTotalQtyOverWeight() == null) {
          _tmp_6 = null;
        } else {
          _tmp_6 = value.isTotalQtyOverWeight() ? 1 : 0;
        }
        if (_tmp_6 == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindLong(19, _tmp_6);
        }
        final int _tmp_7;
        _tmp_7 = value.isOverWeight() ? 1 : 0;
        stmt.bindLong(20, _tmp_7);
      }
    };
    // The id is the statement's only placeholder; delete binds it before each run.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM massHistory WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void saveMassData(final MassHistory history) {
    // If insert throws, for example on an abort conflict, setTransactionSuccessful is skipped and
    // endTransaction rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfMassHistory.insert(history);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final long id) {
    // acquire hands out the shared compiled statement when it is free, so it must be released in
    // the finally block below.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, id);
      // An id that matches no row deletes nothing and raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released only after the transaction ends, so the next caller never gets
      // it while it is still in use here.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public LiveData<List<MassHistory>> getMassHistory() {
    // Sorting by createdAt descending puts the newest record first in the list.
    final String _sql = "SELECT * FROM massHistory ORDER BY createdAt DESC";
    // The query has no placeholders, so zero arguments are requested from the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // compute runs on the query executor, not on the caller's thread; the caller only gets the
    // LiveData back.
    return new ComputableLiveData<List<MassHistory>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<MassHistory> compute() {
        // The observer is registered on the first compute only, so reruns do not add duplicate
        // observers.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("massHistory") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Marks the cached list stale, so compute runs again and observers get a fresh list.
              invalidate();
            }
          };
          // A weak observer lets the tracker drop it once this LiveData is garbage-collected,
          // instead of keeping it alive.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Each compute opens a new cursor, so every rerun reads the table as it is now.
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column positions are looked up by name once per query, not per row; a missing column
          // throws before any row is read.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfMassConfigId = _cursor.getColumnIndexOrThrow("massConfigId");
          final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
          final int _cursorIndexOfUnit = _cursor.getColumnIndexOrThrow("unit");
          final int _cursorIndexOfIsSingleQty = _cursor.getColumnIndexOrThrow("isSingleQty");
          final int _cursorIndexOfAxleQtys = _cursor.getColumnIndexOrThrow("axleQtys");
          final int _cursorIndexOfTotalQty = _cursor.getColumnIndexOrThrow("totalQty");
          final int _cursorIndexOfStartLoc = _cursor.getColumnIndexOrThrow("startLoc");
          final int _cursorIndexOfEndLoc = _cursor.getColumnIndexOrThrow("endLoc");
          final int _cursorIndexOfVehicleType = _cursor.getColumnIndexOrThrow("vehicleType");
          final int _cursorIndexOfVehicleReg = _cursor.getColumnIndexOrThrow("vehicleReg");
          final int _cursorIndexOfVehicleState = _cursor.getColumnIndexOrThrow("vehicleState");
          final int _cursorIndexOfReference = _cursor.getColumnIndexOrThrow("reference");
          final int _cursorIndexOfScheme = _cursor.getColumnIndexOrThrow("scheme");
          final int _cursorIndexOfTrailerIds = _cursor.getColumnIndexOrThrow("trailerIds");
          final int _cursorIndexOfFetchedFromScales = _cursor.getColumnIndexOrThrow("fetchedFromScales");
          final int _cursorIndexOfValuesAltered = _cursor.getColumnIndexOrThrow("valuesAltered");
          final int _cursorIndexOfAxleMismatch = _cursor.getColumnIndexOrThrow("axleMismatch");
          final int _cursorIndexOfIsTotalQtyOverWeight = _cursor.getColumnIndexOrThrow("isTotalQtyOverWeight");
          final int _cursorIndexOfIsOverWeight = _cursor.getColumnIndexOrThrow("isOverWeight");
          // The list is sized to the row count; an empty table yields an empty list, never null.
          final List<MassHistory> _result = new ArrayList<MassHistory>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MassHistory _item;
            final int _tmpMassConfigId;
            _tmpMassConfigId = _cursor.getInt(_cursorIndexOfMassConfigId);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final String _tmpUnit;
            _tmpUnit = _cursor.getString(_cursorIndexOfUnit);
            final boolean _tmpIsSingleQty;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsSingleQty);
            _tmpIsSingleQty = _tmp != 0;
            final List<AxleQuantity> _tmpAxleQtys;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfAxleQtys);
            // The converter rebuilds the list of axle quantities from the stored string, reversing
            // the conversion used when binding slot 6.
            _tmpAxleQtys = __axleQuantityConverter.to(_tmp_1);
            final String _tmpTotalQty;
            _tmpTotalQty = _cursor.getString(_cursorIndexOfTotalQty);
            final String _tmpStartLoc;
            _tmpStartLoc = _cursor.getString(_cursorIndexOfStartLoc);
            final String _tmpEndLoc;
            _tmpEndLoc = _cursor.getString(_cursorIndexOfEndLoc);
            final String _tmpVehicleType;
            _tmpVehicleType = _cursor.getString(_cursorIndexOfVehicleType);
            final String _tmpVehicleReg;
            _tmpVehicleReg = _cursor.getString(_cursorIndexOfVehicleReg);
            final String _tmpVehicleState;
            _tmpVehicleState = _cursor.getString(_cursorIndexOfVehicleState);
            final String _tmpReference;
            _tmpReference = _cursor.getString(_cursorIndexOfReference);
            final String _tmpScheme;
            _tmpScheme = _cursor.getString(_cursorIndexOfScheme);
            final JsonArray _tmpTrailerIds;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfTrailerIds);
            _tmpTrailerIds = __typeConverters.toJsonArr(_tmp_2);
            final boolean _tmpFetchedFromScales;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfFetchedFromScales);
            _tmpFetchedFromScales = _tmp_3 != 0;
            final Boolean _tmpValuesAltered;
            final Integer _tmp_4;
            // isNull is checked before getInt, so a NULL column comes back as a null Boolean, not
            // false; a stored 0 becomes Boolean.FALSE.
            if (_cursor.isNull(_cursorIndexOfValuesAltered)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getInt(_cursorIndexOfValuesAltered);
            }
            if (_tmp_4 == null) {
              _tmpValuesAltered = null;
            } else {
              _tmpValuesAltered = _tmp_4 != 0;
            }
            final Boolean _tmpAxleMismatch;
            final Integer _tmp_5;
            if (_cursor.isNull(_cursorIndexOfAxleMismatch)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getInt(_cursorIndexOfAxleMismatch);
            }
            if (_tmp_5 == null) {
              _tmpAxleMismatch = null;
            } else {
              _tmpAxleMismatch = _tmp_5 != 0;
            }
            final Boolean _tmpIsTotalQtyOverWeight;
            final Integer _tmp_6;
            if (_cursor.isNull(_cursorIndexOfIsTotalQtyOverWeight)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getInt(_cursorIndexOfIsTotalQtyOverWeight);
            }
            if (_tmp_6 == null) {
              _tmpIsTotalQtyOverWeight = null;
            } else {
              _tmpIsTotalQtyOverWeight = _tmp_6 != 0;
            }
            final boolean _tmpIsOverWeight;
            final int _tmp_7;
            _tmp_7 = _cursor.getInt(_cursorIndexOfIsOverWeight);
            _tmpIsOverWeight = _tmp_7 != 0;
            // The constructor takes every column except id, so id is applied afterwards through
            // setId.
            _item = new MassHistory(_tmpMassConfigId,_tmpCreatedAt,_tmpUnit,_tmpIsSingleQty,_tmpAxleQtys,_tmpTotalQty,_tmpStartLoc,_tmpEndLoc,_tmpVehicleType,_tmpVehicleReg,_tmpVehicleState,_tmpReference,_tmpScheme,_tmpTrailerIds,_tmpFetchedFromScales,_tmpValuesAltered,_tmpAxleMismatch,_tmpIsTotalQtyOverWeight,_tmpIsOverWeight);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even when a column lookup or converter throws midway.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is returned only when this LiveData object is finalized, because it may
        // rerun the query many times before then.
        _statement.release();
      }
    }.getLiveData();
  }
}
