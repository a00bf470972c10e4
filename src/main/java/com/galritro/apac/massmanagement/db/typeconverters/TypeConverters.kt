/*
 * Gives Room JSON text conversions for string-to-int maps, string lists, and Gson JsonArray and
 * JsonObject trees. Each kind has a paired from and to method, and every call builds its own Gson
 * instance.
 */
package com.galritro.apac.massmanagement.db.typeconverters

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

class TypeConverters {

    @TypeConverter
    fun toStringIntMap(value: String): Map<String, Int> {
        val gson = Gson()
        // A value with a fraction, such as 1.5, makes Gson throw rather than round it to an Int.
        val type = object : TypeToken<Map<String, Int>>() {

        }.type

        return gson.fromJson(value, type)
    }


    @TypeConverter
    fun fromStringIntMap(map: Map<String, Int>): String {
        val gson = Gson()

        return gson.toJson(map)
    }


    @TypeConverter
    fun toList(value: String): List<String> {
        val gson = Gson()

        // Asking Gson for an ArrayList<String> still satisfies the List<String> return type.
        val listType = object : TypeToken<ArrayList<String>>() {

        }.type

        return gson.fromJson(value, listType)
    }


    @TypeConverter
    fun fromList(value: List<String>): String {
        val gson = Gson()
        return gson.toJson(value)
    }


    /**
     * The JsonArray is already a JSON tree, so toJson writes it out as text directly.
     */
    @TypeConverter
    fun fromJsonArr(value: JsonArray): String{
        val gson = Gson()
        return gson.toJson(value)
    }


    @TypeConverter
    fun toJsonArr(value: String): JsonArray{
        val gson = Gson()
        return gson.fromJson(value, JsonArray::class.java)
    }


    /**
     * This method accepts a null JsonObject, and Gson writes it as the text null.
     */
    @TypeConverter
    fun fromJsonObj(value: JsonObject?): String{
        val gson = Gson()
        return gson.toJson(value)
    }


    @TypeConverter
    fun toJsonObj(value: String): JsonObject{
        val gson = Gson()
        return gson.fromJson(value, JsonObject::class.java)
    }
}
