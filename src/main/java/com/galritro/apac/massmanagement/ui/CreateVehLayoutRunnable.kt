/*
 * Finishes building the vehicle mass layout. It wires the total-weight input so that axle group
 * borders show while the total is edited and hide again on confirm, then hands the input to the
 * fragment, builds the trailer layout and hides the progress bar.
 */
package com.galritro.apac.massmanagement.ui

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.galritro.apac.massmanagement.R

internal class CreateVehLayoutRunnable(
        private val massFragment: FragmentMassManagement
) : Runnable {

    override fun run() {
        if (massFragment.view == null) {
            massFragment.view?.findViewById<TextView>(R.id.app_problem)?.visibility = View.VISIBLE
            massFragment.view?.findViewById<ProgressBar>(R.id.layout_progress_bar)?.visibility = View.GONE
        } else {

            massFragment.view!!.findViewById<TextView>(R.id.app_problem)!!.visibility = View.GONE

            val weightGroupEditText = massFragment.view!!.findViewById<WeightGroupEditText>(R.id.weight_group_total)

            weightGroupEditText.setEditRunnable(
                Runnable {
                    for (axleGroup in massFragment.massViewModel.axleGroupsList) {
                        axleGroup.borderView?.visibility = View.VISIBLE
                    }
                }
            )

            weightGroupEditText.setConfirmBtnRunnable(
                Runnable {
                    for (axleGroup in massFragment.massViewModel.axleGroupsList) {
                        if(axleGroup.borderView != null) {
                            axleGroup.borderView!!.visibility = View.GONE
                            // A null reading from the input is stored as -1.0. The store and the
                            // over-weight check repeat once for each axle group that has a border
                            // view, so neither happens if no group has one.
                            massFragment.massViewModel.totalQtyWeightInput = weightGroupEditText.getWeightInputTxt() ?: -1.0
                            massFragment.massViewModel.checkTotalOverWeight()
                        }
                    }
                }
            )

            weightGroupEditText.setFocusRemovedRunnable(
                    Runnable {
                        // The first focus loss only swaps in the runnable below. Only from the
                        // second focus loss on are all axle group borders hidden.
                        weightGroupEditText.setFocusRemovedRunnable(Runnable {
                            for (axleGroup in massFragment.massViewModel.axleGroupsList) {
                                axleGroup.borderView?.visibility = View.GONE
                            }
                        })
                    }
            )

            // totalLoadInput is set before createTrailerLayout runs, and the progress bar is
            // hidden only after that call returns.
            massFragment.totalLoadInput = weightGroupEditText
            massFragment.createTrailerLayout()
            massFragment.view!!.findViewById<ProgressBar>(R.id.layout_progress_bar)!!.visibility = View.GONE
        }
    }
}
