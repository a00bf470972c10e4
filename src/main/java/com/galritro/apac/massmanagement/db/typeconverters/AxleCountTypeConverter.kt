/*
 * Room uses this pair to keep an AxleCount list in one column as JSON text and to read that text
 * back into the list.
 */
package com.galritro.apac.massmanagement.db.typeconverters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.galritro.apac.massmanagement.db.entity.AxleCount

class AxleCountTypeConverter {

    @TypeConverter
    fun from(axleCounts: List<AxleCount>): String {

        return Gson().toJson(axleCounts)
    }

    @TypeConverter
    fun to(data: String): List<AxleCount> {

        // The TypeToken keeps the element type, so Gson builds AxleCount objects.
        return Gson().fromJson(data, object : TypeToken<List<AxleCount>>() {}.type)
    }

}
