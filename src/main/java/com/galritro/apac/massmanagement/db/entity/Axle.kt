/*
 * Axle data: maximum length, layouts, allowed schemes and keyed weight limits.
 */
package com.galritro.apac.massmanagement.db.entity

data class Axle(
    val id: Int,
    val maxLength: Double,
    val axleLayouts: List<AxleLayout>,
    val allowedSchemes: List<String>,
    val maxWeights: Map<String, Int>
)
