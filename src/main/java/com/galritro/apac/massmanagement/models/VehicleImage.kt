/*
 * Pairs an image type with a trailer position. trailerId is optional and can be reassigned.
 */
package com.galritro.apac.massmanagement.models

data class VehicleImage(val type:String, val trailerPos: Int, var trailerId: String? = null)
