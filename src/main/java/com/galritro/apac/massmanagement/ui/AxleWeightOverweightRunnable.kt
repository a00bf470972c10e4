/*
 * Handles a finished weight entry for one axle group: it hides the group's border, stores the
 * entered weight on the group, sets the field's overweight state from the group check, and then
 * rechecks the vehicle total.
 */
package com.galritro.apac.massmanagement.ui

import android.view.View
import android.widget.RelativeLayout
import com.galritro.apac.massmanagement.models.AxleGroup

internal class AxleWeightOverweightRunnable(private val text: WeightGroupEditText, private val management: FragmentMassManagement,
                                            private val axleGroup: AxleGroup, private val axleLayout: RelativeLayout,
                                            private val params: RelativeLayout.LayoutParams, private val groupWidth: Int,
                                            private val pos: Int, private val totalSections: Int) : Runnable {
    /**
     * When getWeightInputTxt returns null, the group weight becomes -1.0, so an earlier value is
     * not kept.
     */
    override fun run() {
        // Hide border around group
        axleGroup.borderView?.apply { visibility = View.GONE }

        // Save weight on group to track total
        axleGroup.weightInput = text.getWeightInputTxt() ?: -1.0

        // Check if overweight
        text.setOverweight(management.massViewModel.checkAxleGroupOverWeight(axleGroup))

        // Check total mass
        management.massViewModel.checkTotalOverWeight()
    }
}
