/*
 * Refills the vehicle dialog's scheme drop-down with the schemes the view model allows for the
 * given vehicle, mass configuration and currently selected axle type, then reselects the selected
 * scheme or an empty string.
 */
package com.galritro.apac.massmanagement.ui

import com.galritro.apac.common.ui.CustomInputDropDown
import com.galritro.apac.massmanagement.R

internal class VehicleDialogRunnable(private val owner: VehicleDialogSpinnerRunnable,
                                     private val vehicleId: Int,
                                     private val massConfigId: Int) : Runnable {
    override fun run() {
        owner.vehicleDialogView.findViewById<CustomInputDropDown>(R.id.schemes_spinner).setStringValues(owner.main.massViewModel.getAllowedSchemeDropDownItems(vehicleId, massConfigId, owner.vehicleDialogView.findViewById<CustomInputDropDown>(R.id.axle_type_spinner).selectedItemId))
        owner.vehicleDialogView.findViewById<CustomInputDropDown>(R.id.schemes_spinner).setSelectedValue((owner.main.massViewModel.selectedScheme.value
                ?:""))
    }
}
