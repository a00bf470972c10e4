package com.galritro.apac.common.vehicle

/**
 * A vehicle as returned by the vehicle lookup and cached as JSON per account.
 */
class Vehicle(var id: Long, var name: String?, var registration: String?, var registrationState: String?) {
    var isSelected: Boolean = false

    /**
     * Takes over the other vehicle's details; the selection flag is left as it is.
     */
    fun copy(other: Vehicle) {
        // The selection flag is left untouched.
        id = other.id
        name = other.name
        registration = other.registration
        registrationState = other.registrationState
    }

    /**
     * Gives "name [registration]", e.g. "Rigid Tipper [BT22AA]"; a null part prints as "null".
     */
    override fun toString(): String = "$name [$registration]"
}
