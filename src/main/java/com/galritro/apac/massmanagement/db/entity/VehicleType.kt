package com.galritro.apac.massmanagement.db.entity

import androidx.room.Entity
import androidx.room.TypeConverters
import com.galritro.apac.massmanagement.db.typeconverters.AxleCountTypeConverter
import com.galritro.apac.massmanagement.db.typeconverters.AxleTypeConverter
import com.galritro.apac.massmanagement.db.typeconverters.VehicleLayoutTypeConverter

/**
 * Room stores the three list fields as JSON text through the listed converters, so their contents
 * cannot be filtered in SQL. vehicleConfigId and massConfigId together are the primary key.
 */
@Entity(tableName = "vehicleType", primaryKeys = ["vehicleConfigId", "massConfigId"])
@TypeConverters(
        AxleTypeConverter::class,
        AxleCountTypeConverter::class,
        VehicleLayoutTypeConverter::class)
data class VehicleType(
        val vehicleConfigId: Int,
        val vehicleConfigVersion: Int,
        val vehicleConfigName: String,
        val massConfigId: Int,
        val massConfigVersion: Int,
        val massConfigName: String,
        val axleCounts: List<AxleCount>,
        val axles: List<Axle>,
        val vehicleLayouts: List<VehicleLayout>
)
