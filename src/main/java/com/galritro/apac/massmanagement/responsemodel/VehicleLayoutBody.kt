/*
 * Gson-mapped vehicle layout body that converts into a VehicleLayout entity.
 */
package com.galritro.apac.massmanagement.responsemodel

import com.google.gson.annotations.SerializedName
import com.galritro.apac.massmanagement.db.entity.VehicleLayout

data class VehicleLayoutBody(
    @SerializedName("width") val width: Float?,
    @SerializedName("type") val type: String?
) {
    fun toEntity(): VehicleLayout {
        // A missing width becomes -1f and a missing type an empty string.
        return VehicleLayout(width ?: -1f, type ?: "")
    }
}
