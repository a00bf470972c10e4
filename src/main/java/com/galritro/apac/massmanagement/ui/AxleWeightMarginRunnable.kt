package com.galritro.apac.massmanagement.ui

import android.widget.RelativeLayout
import com.galritro.apac.massmanagement.models.AxleGroup

internal class AxleWeightMarginRunnable(private val text: WeightGroupEditText, private val management: FragmentMassManagement,
                                        private val axleGroup: AxleGroup, private val axleLayout: RelativeLayout,
                                        private val params: RelativeLayout.LayoutParams, private val groupWidth: Int,
                                        private val pos: Int, private val totalSections: Int) : Runnable {

    /**
     * Uses measuredWidth, so it only gives a correct margin after the text view has been measured.
     */
    override fun run() {
        // To center the text label on the axle group, offset it to the left
        // by the group width plus half the difference between
        // the width of the text field and the width of the group
        (text.layoutParams as RelativeLayout.LayoutParams).apply {
            // For example, a group width of 100 and a text width of 160 give -(100 + 30) = -130. A
            // text width of 60 gives -80. The division truncates toward zero.
            val negMargin = -(groupWidth + (text.measuredWidth - groupWidth) / 2)
            // Offset the weight text views to the left if needed
            // to center each view on the group centre
            if (pos < totalSections) {
                // Any pos below totalSections is a middle view. Equal or greater counts as the
                // last.
                setMarginStart(negMargin)
            } else {
                // The last weight view is also shifted by the horizontal margin
                setMarginStart(negMargin - management.massLayoutHorizontalMargin)
            }
        }.also { text.layoutParams = it }
    }
}
