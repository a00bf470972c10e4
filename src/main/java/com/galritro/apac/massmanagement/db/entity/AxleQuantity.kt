/*
 * A new quantity defaults to weight -1.0 and not overweight.
 */
package com.galritro.apac.massmanagement.db.entity

data class AxleQuantity(
    val id: String,
    val label: String,
    val weight: Double = -1.0,
    val isOverWeight: Boolean = false,
)
