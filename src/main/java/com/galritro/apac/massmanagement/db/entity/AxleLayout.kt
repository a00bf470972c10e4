/*
 * Axle layout data: id, width, label, type and keyed weight limits.
 */
package com.galritro.apac.massmanagement.db.entity

data class AxleLayout(
    val id: String,
    val width: Int,
    val label: String,
    val type: String,
    val maxWeights: Map<String, Int>
)
