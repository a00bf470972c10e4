/*
 * Gson-mapped axle response body that converts into the Axle database entity, replacing any
 * missing field with a default.
 */
package com.galritro.apac.massmanagement.responsemodel

import com.google.gson.annotations.SerializedName
import com.galritro.apac.massmanagement.db.entity.Axle

data class AxleBody(
    @SerializedName("id") val id: Int?,
    @SerializedName("maxLength") val maxLength: Double?,
    @SerializedName("axleLayouts") val axleLayouts: List<AxleLayoutBody>?,
    @SerializedName("allowedSchemes") val allowedSchemes: List<String>?,
    @SerializedName("maxWeights") val maxWeights: Map<String, Int>?
) {
    fun toEntity(): Axle {
        // Missing fields become 0, 0.0 or empty collections, and each layout goes through
        // AxleLayoutBody.toEntity, so a null layout list yields an empty list.
        return Axle(
            id ?: 0,
            maxLength ?: 0.0,
            axleLayouts?.map { it.toEntity() } ?: listOf(),
            allowedSchemes ?: listOf(),
            maxWeights ?: mapOf()
        )
    }
}
