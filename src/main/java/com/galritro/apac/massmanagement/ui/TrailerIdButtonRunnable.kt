/*
 * Places a trailer ID button over its trailer image and then shows it. Its margins and size limits
 * come from the measured sizes of both views, so it only gives sensible results once they have
 * been measured.
 */
package com.galritro.apac.massmanagement.ui

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout

internal class TrailerIdButtonRunnable(private val button: Button, private val management: FragmentMassManagement,
                     private val trailerImageView: ImageView, private val trailerPos: Int) : Runnable {

    /**
     * Example: a 300x200 image and a 100x40 button give a left margin of (300-100)/2 = 100 and top
     * and bottom margins of (200-40)/4 = 40.
     */
    override fun run() {
        // Vertical margin is a quarter of the spare height of the image
        val topMargin = (trailerImageView.measuredHeight - button.measuredHeight) / 4
        // Center the button horizontally on the image
        val leftMargin = (trailerImageView.measuredWidth - button.measuredWidth) / 2
        (button.layoutParams as RelativeLayout.LayoutParams).apply {
            setMargins(leftMargin, topMargin, 0, topMargin)
            // Aligning the start and top to the image makes the margins offsets inside the image.
            addRule(RelativeLayout.ALIGN_START, trailerImageView.id)
            addRule(RelativeLayout.ALIGN_TOP, trailerImageView.id)
        }.also {
            button.setPadding(10, 10, 10, 10)
            button.maxWidth = trailerImageView.measuredWidth
            button.maxHeight = trailerImageView.measuredHeight / 2
            button.layoutParams = it
            button.visibility = View.VISIBLE
        }
    }
}
