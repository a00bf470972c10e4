/*
 * Describes a mass unit. kgMultiplier is -1 when omitted and may also be null.
 */
package com.galritro.apac.massmanagement.models

data class MassUnit(val name:String, val schemeEligible:Boolean, val kgMultiplier:Int? = -1)
