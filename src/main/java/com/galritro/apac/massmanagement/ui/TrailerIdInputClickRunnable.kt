/*
 * Simulates a click on the trailer ID input found inside the given dialog, as if the user had
 * tapped it.
 */
package com.galritro.apac.massmanagement.ui

import android.app.Dialog
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.massmanagement.R

internal class TrailerIdInputClickRunnable(private val dialog: Dialog) : Runnable {

    override fun run() {
        dialog.findViewById<CustomInputText>(R.id.trailer_id_input).performClick()
    }
}
