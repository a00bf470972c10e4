/*
 * Holds a vehicle type read from JSON through Gson and turns it into the VehicleType database
 * entity, converting its nested axle count, axle and layout bodies too.
 */
package com.galritro.apac.massmanagement.responsemodel

import com.google.gson.annotations.SerializedName
import com.galritro.apac.massmanagement.db.entity.VehicleType

/**
 * Every field is nullable because the JSON may leave any key out; nulls are only replaced in
 * toEntity.
 */
data class VehicleTypeBody(
    @SerializedName("id")
    val id: Int?,
    @SerializedName("version")
    val version: Int?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("massConfigId")
    val massConfigId: Int?,
    @SerializedName("massConfigVersion")
    val massConfigVersion: Int?,
    @SerializedName("massConfigName")
    val massConfigName: String?,
    @SerializedName("axleCounts")
    val axleCounts: List<AxleCountBody>?,
    @SerializedName("axles")
    val axles: List<AxleBody>?,
    @SerializedName("vehicleLayouts")
    val vehicleLayouts: List<VehicleLayoutBody>?
) {
    /**
     * Missing numbers become -1, names become empty strings and absent lists become empty lists,
     * so a body with only name set yields id -1 and no axles.
     */
    fun toEntity() = VehicleType(
        this.id ?: -1,
        this.version ?: -1,
        this.name ?: "",
        this.massConfigId ?: -1,
        this.massConfigVersion ?: -1,
        this.massConfigName ?: "",
        axleCounts = axleCounts?.map { it.toEntity() } ?: listOf(),
        axles = axles?.map { it.toEntity() } ?: listOf(),
        vehicleLayouts = vehicleLayouts?.map { it.toEntity() } ?: listOf()
    )
}
