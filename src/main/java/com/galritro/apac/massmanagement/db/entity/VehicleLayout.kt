/*
 * Holds a vehicle layout's width and type string.
 */
package com.galritro.apac.massmanagement.db.entity

data class VehicleLayout(
    val width: Float,

    val type: String
)
