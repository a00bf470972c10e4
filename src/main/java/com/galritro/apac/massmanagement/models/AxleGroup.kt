/*
 * Holds one axle group's identity, views and entered weight. overWeight, maxWeights and
 * weightInput sit outside the constructor, so they are left out of equals, hashCode and copy.
 */
package com.galritro.apac.massmanagement.models

import android.view.View
import com.galritro.apac.massmanagement.ui.WeightGroupEditText

data class AxleGroup(
        val id:String, val type: String, val label: String, val sections:Int, var axleGroupView:View? = null,
        var borderView: View? = null, var weightInputView: WeightGroupEditText? = null) {
    var overWeight = false
    val maxWeights = mutableMapOf<String, Int>()
    var weightInput = -1.0   // value indicating value not set
}
