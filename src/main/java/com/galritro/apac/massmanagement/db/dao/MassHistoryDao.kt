/*
 * Room DAO for mass history rows. Saving replaces any row that has the same id, and the whole
 * table can be observed.
 */
package com.galritro.apac.massmanagement.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.galritro.apac.massmanagement.db.entity.MassHistory

@Dao
interface MassHistoryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveMassData(massHistory: MassHistory)

    @Query("SELECT * FROM massHistory")
    fun getMassHistory(): LiveData<List<MassHistory>>

    /**
     * Deleting an id that isn't stored changes nothing.
     */
    @Query("DELETE FROM massHistory WHERE id = :id")
    fun delete(id: Long)
}
