/*
 * Opens a dialog for entering the ID of the trailer at trailerPos in the view model's trailerList.
 * OK stores the typed text on that trailer and relabels the button as "ID: " plus the text. Both
 * OK and Cancel hide the keyboard. An existing ID is prefilled with the cursor at its end.
 */
package com.galritro.apac.massmanagement.ui

import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.common.ui.showCustomViewDialog
import com.galritro.apac.massmanagement.R
import com.galritro.apac.massmanagement.util.hideKeyboard

internal class TrailerIdClickListener(
        private val button: Button,
        private val trailerImageView: ImageView,
        private val fragment: FragmentMassManagement,
        private val trailerPos: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The view is inflated without a parent. This same instance is passed to the dialog and
        // later searched by both runnables, so they read the live input.
        val trailerIdView = fragment.layoutInflater.inflate(R.layout.trailer_id_dialog, null)

        val dialog = showCustomViewDialog(
                fragment.activity!!,
                "Enter Trailer ID",
                trailerIdView,
                "Ok",
                "Cancel",
                Runnable {
                    fragment.massViewModel.trailerList[trailerPos].trailerId = trailerIdView.findViewById<CustomInputText>(R.id.trailer_id_input).text
                    button.text = "ID: ${trailerIdView.findViewById<CustomInputText>(R.id.trailer_id_input).text}"
                    hideKeyboard(button.context, trailerIdView.findViewById<CustomInputText>(R.id.trailer_id_input))
                },
                Runnable {
                    hideKeyboard(button.context, trailerIdView.findViewById<CustomInputText>(R.id.trailer_id_input))
                }
        )

        // The stored ID is read only after the dialog is built and is then copied into its input.
        // A null ID means no prefill.
        val trailerId = fragment.massViewModel.trailerList[trailerPos].trailerId

        if (trailerId != null) {
            dialog.findViewById<CustomInputText>(R.id.trailer_id_input).inputView.setText(trailerId)
            // Setting the selection to the text length puts the cursor after the prefilled ID. For
            // example, a 5-character ID gives position 5.
            dialog.findViewById<CustomInputText>(R.id.trailer_id_input).inputText.setSelection(dialog.findViewById<CustomInputText>(R.id.trailer_id_input).inputText.length())
        }

        // Posting defers TrailerIdInputClickRunnable until the input view's queue runs, after the
        // dialog is shown.
        dialog.findViewById<CustomInputText>(R.id.trailer_id_input).post(TrailerIdInputClickRunnable(dialog))
    }
}
