/*
 * Gson-mapped axle count body whose toEntity turns a missing id or count into 0.
 */
package com.galritro.apac.massmanagement.responsemodel

import com.google.gson.annotations.SerializedName
import com.galritro.apac.massmanagement.db.entity.AxleCount

data class AxleCountBody(
    @SerializedName("id") val id: Int?,
    @SerializedName("count") val count: Int?
) {
    fun toEntity(): AxleCount {
        return AxleCount(id ?: 0, count ?: 0)
    }
}
