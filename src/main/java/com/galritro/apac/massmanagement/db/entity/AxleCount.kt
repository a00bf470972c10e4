/*
 * Value holder that pairs an id with a count.
 */
package com.galritro.apac.massmanagement.db.entity

data class AxleCount(
    val id: Int,
    val count: Int
)
