/*
 * Maps an Axle list to and from JSON text; VehicleType registers this converter for its axles
 * field.
 */
package com.galritro.apac.massmanagement.db.typeconverters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galritro.apac.massmanagement.db.entity.Axle

class AxleTypeConverter {

    @TypeConverter
    fun from(axles: List<Axle>): String {

        return Gson().toJson(axles)
    }

    @TypeConverter
    fun to(data: String): List<Axle> {

        // The anonymous TypeToken subclass records List<Axle> so Gson can build Axle items.
        return Gson().fromJson(data, object : TypeToken<List<Axle>>() {}.type)
    }

}
