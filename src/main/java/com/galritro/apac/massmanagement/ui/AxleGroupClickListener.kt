package com.galritro.apac.massmanagement.ui

import android.view.View
import android.view.ViewGroup
import com.galritro.apac.massmanagement.db.entity.Axle
import com.galritro.apac.massmanagement.models.AxleGroup
import kotlin.jvm.internal.Ref

/**
 * Clicking on an axle group sets the cursor focus.
 */
internal class AxleGroupClickListener(private val groupWidth: Int, private val axleGroup: AxleGroup,
                                      private val pos: Int, private val axle: Axle,
                                      private val management: FragmentMassManagement,
                                      private val hasVisualisation: Boolean, private val lp: Ref.ObjectRef<ViewGroup.LayoutParams?>)
    : View.OnClickListener {

    /**
     * Nothing happens if the group has no weightInputView. In single qty mode the click goes to
     * the total load input instead.
     */
    override fun onClick(v: View?) {
        axleGroup.weightInputView?.apply {
            if (management.massViewModel.singleQtyMode) {
                // In single qty mode, the cursor goes to the total load input
                management.totalLoadInput.performClick()
            } else {
                // This clicks the group's weightInputView, the apply receiver, not the clicked
                // view v.
                performClick()
            }
        }
    }
}
