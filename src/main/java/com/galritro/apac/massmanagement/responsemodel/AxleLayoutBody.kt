/*
 * Gson-mapped axle layout body that converts into an AxleLayout entity; AxleBody.toEntity calls it
 * for each layout.
 */
package com.galritro.apac.massmanagement.responsemodel

import com.google.gson.annotations.SerializedName
import com.galritro.apac.massmanagement.db.entity.AxleLayout

data class AxleLayoutBody(
    @SerializedName("id") val id: String?,
    @SerializedName("width") val width: Int?,
    @SerializedName("label") val label: String?,
    @SerializedName("type") val type: String?,
    @SerializedName("maxWeights") val maxWeights: Map<String, Int>?
) {
    fun toEntity(): AxleLayout {
        // A missing width becomes -1, unlike the empty-string and empty-map defaults of the other
        // fields.
        return AxleLayout(id ?: "", width ?: -1, label ?: "", type ?: "", maxWeights ?: mapOf())
    }
}
