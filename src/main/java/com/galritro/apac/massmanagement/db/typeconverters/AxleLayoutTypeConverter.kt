/*
 * Converts an AxleLayout list to JSON text and back, so Room can hold the whole list in a single
 * column.
 */
package com.galritro.apac.massmanagement.db.typeconverters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galritro.apac.massmanagement.db.entity.AxleLayout

class AxleLayoutTypeConverter {

    @TypeConverter
    fun from(axleLayouts: List<AxleLayout>): String {

        return Gson().toJson(axleLayouts)
    }

    @TypeConverter
    fun to(data: String): List<AxleLayout> {

        // The anonymous TypeToken subclass captures List<AxleLayout> for Gson despite type
        // erasure.
        return Gson().fromJson(data, object : TypeToken<List<AxleLayout>>() {}.type)
    }

}
