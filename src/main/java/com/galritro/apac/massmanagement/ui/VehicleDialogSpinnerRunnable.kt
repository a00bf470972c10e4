package com.galritro.apac.massmanagement.ui

import android.view.View
import com.galritro.apac.common.ui.CustomInputDropDown
import com.galritro.apac.massmanagement.R

class VehicleDialogSpinnerRunnable(internal val main: ActivityMain, internal val vehicleDialogView: View): Runnable {
    override fun run() {
        // A null or empty composite id leaves the axle spinner unchanged.
        val id: String = vehicleDialogView.findViewById<CustomInputDropDown>(R.id.vehicle_type_spinner).selectedItemCompositeId ?: return
        if (id.isEmpty()) return

        // The first segment is the vehicle type id and the last is the mass config id, so "3|6"
        // gives type 3 with mass config 6. A non-numeric segment makes toInt throw.
        val idParts = id.split("|")
        val vehicleTypeId = idParts.first().toInt()
        val massConfigId = idParts.last().toInt()

        val axleSpinner = vehicleDialogView.findViewById<CustomInputDropDown>(R.id.axle_type_spinner)
        axleSpinner.setDropDownItems(main.massViewModel.getAxleTypeDropDownItems(vehicleTypeId, massConfigId))
        axleSpinner.setSelectedId(main.massViewModel.selectedAxleTypeId)
        axleSpinner.setOnItemSelectedEvent(VehicleDialogRunnable(this, vehicleTypeId, massConfigId))
    }
}
