/*
 * Holds OBM settings and its channel list; the second constructor builds a copy of another
 * instance.
 */
package com.galritro.apac.massmanagement.models.OBM

class OBMInfo {
    var obmChannels = ArrayList<OBMChannel>()
    var enabled: Boolean = false
    var TCM: Float = 0F
    var steerAxle: String? = null

    constructor()
    constructor(newInfo: OBMInfo) {
        this.enabled = newInfo.enabled
        this.TCM = newInfo.TCM
        this.steerAxle = newInfo.steerAxle
        // The list is copied, so adding or removing channels here leaves the source list
        // unchanged, but both lists share the same OBMChannel objects.
        this.obmChannels = ArrayList(newInfo.obmChannels)
    }
}
