/*
 * Room DAO for vehicle types, keyed by the pair vehicleConfigId and massConfigId. Lookups and
 * single deletes take both values.
 */
package com.galritro.apac.massmanagement.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import com.galritro.apac.massmanagement.db.entity.VehicleType

@Dao
interface VehicleTypeDao {

    @Query("SELECT * FROM vehicleType WHERE vehicleConfigId = :id AND massConfigId = :massConfigId")
    fun getVehicleType(id: Int, massConfigId: Int): VehicleType

    @Query("SELECT * FROM vehicleType")
    fun getVehicleTypes(): LiveData<List<VehicleType>>

    /**
     * Unlike getVehicleTypes, this reads the table once on the calling thread. The builder doesn't
     * allow main-thread queries, so calling it there throws.
     */
    @Query("SELECT * FROM vehicleType")
    fun getVehicleTypesIMD(): List<VehicleType>

    /**
     * REPLACE means inserting an existing id pair overwrites that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertVehicleType(vehicleType: VehicleType)

    @Query("DELETE FROM vehicleType WHERE vehicleConfigId = :id AND massConfigId = :massConfigId")
    fun deleteVehicleTypeById(id: Int, massConfigId: Int)

    @Query("DELETE FROM vehicleType")
    fun clearVehicleTypes()
}
