package com.galritro.apac.common.gps

import android.location.Location

/**
 * One GPS reading; a null location means no fix.
 */
class GpsData(val location: Location?, val numSatellites: Int = 0, val hdop: Float = 99f) {
    /**
     * Only checks that a location exists; satellites and hdop are not considered.
     */
    val isValid: Boolean
        get() = location != null

    /**
     * m/s
     */
    val speed: Float
        get() = location?.speed ?: 0f
}
