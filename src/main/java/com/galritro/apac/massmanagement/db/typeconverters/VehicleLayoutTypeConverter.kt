/*
 * Serialises the vehicleLayouts list of VehicleType to a JSON array string for Room, and rebuilds
 * VehicleLayout objects from that string when a row is read.
 */
package com.galritro.apac.massmanagement.db.typeconverters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galritro.apac.massmanagement.db.entity.VehicleLayout

class VehicleLayoutTypeConverter {

    @TypeConverter
    fun from(vehicleLayouts: List<VehicleLayout>): String {

        return Gson().toJson(vehicleLayouts)
    }

    @TypeConverter
    fun to(data: String): List<VehicleLayout> {

        // The TypeToken supplies the element type that Gson needs.
        return Gson().fromJson(data, object : TypeToken<List<VehicleLayout>>() {}.type)
    }

}
