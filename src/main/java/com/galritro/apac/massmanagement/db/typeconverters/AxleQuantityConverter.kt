/*
 * The from method writes an AxleQuantity list as a JSON array string, and the to method reads such
 * a string back into AxleQuantity objects.
 */
package com.galritro.apac.massmanagement.db.typeconverters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galritro.apac.massmanagement.db.entity.AxleQuantity

class AxleQuantityConverter {

    @TypeConverter
    fun from(axleQuantities: List<AxleQuantity>): String {

        return Gson().toJson(axleQuantities)
    }

    @TypeConverter
    fun to(data: String): List<AxleQuantity> {

        // Without the TypeToken, Gson would see only List and return generic maps instead of
        // AxleQuantity items.
        return Gson().fromJson(data, object : TypeToken<List<AxleQuantity>>() {}.type)
    }

}
