/*
 * Receives GPS fixes and movement notifications through two separate callbacks.
 */
package com.galritro.apac.common.gps

interface GpsNotify {
    fun onGPS(data: GpsData)
    fun onMovement(data: MovementData)
}
