/*
 * Builds a hidden border view sized to an axle group, records it on that group and adds it to the
 * fragment's axle layout. Its height comes from axleGroupLayout.height, which is zero until that
 * layout has been laid out, so the border only gets a useful size when run after layout. The
 * layout params it creates are written into the shared lp reference, so the caller can read them
 * once run has finished.
 */
package com.galritro.apac.massmanagement.ui

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.galritro.apac.massmanagement.R
import com.galritro.apac.massmanagement.models.AxleGroup
import kotlin.jvm.internal.Ref

internal class AxleGroupBorderRunnable(private val groupWidth: Int, private val axleGroupLayout: RelativeLayout,
                     private val axleGroup: AxleGroup, private val management: FragmentMassManagement, private val hasVisualisation: Boolean,
                                       private val lp: Ref.ObjectRef<ViewGroup.LayoutParams?>) : Runnable {

    override fun run() {
        val view = View(management.context!!)

        view.visibility = View.GONE
        view.setBackgroundResource(R.drawable.axle_group_border)

        // Width and height each get the border margin dimension added; for example, a group width
        // of 200 with a margin of 20 gives 220.
        lp.element =
            RelativeLayout.LayoutParams(
                groupWidth + view.resources.getDimensionPixelOffset(
                    R.dimen.axle_group_border_margin
                ),
                axleGroupLayout.height + view.resources.getDimensionPixelOffset(
                    R.dimen.axle_group_border_margin
                )
            )
        (lp.element as RelativeLayout.LayoutParams).addRule(RelativeLayout.ALIGN_END, axleGroupLayout.id)
        (lp.element as RelativeLayout.LayoutParams).setMargins(-10, -10, -10, -10)
        // Stored on the group so AxleWeightOverweightRunnable can hide it later.
        axleGroup.borderView = view
        management.requireView().findViewById<RelativeLayout>(R.id.axle_layout).addView(view, lp.element as RelativeLayout.LayoutParams)
    }
}
