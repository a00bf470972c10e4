package com.galritro.apac.massmanagement.ui

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import com.galritro.apac.common.ui.CustomHorizontalScrollView
import com.galritro.apac.common.ui.CustomInputDropDown
import com.galritro.apac.massmanagement.R
import com.galritro.apac.massmanagement.db.entity.VehicleType

/**
 * When vehicle type changes, update UI
 */
internal class VehicleTypeObserver(val management: FragmentMassManagement) : Observer<VehicleType?> {

    /**
     * A non-null type shows the vehicle controls and rebuilds the axle layout. Null hides them and
     * disables send. Both paths then replace the massFieldsEditable observer below.
     */
    override fun onChanged(vehicleType: VehicleType?) {
        if (vehicleType != null) {
            management.requireView().findViewById<TextView>(R.id.no_vehicle_selected).visibility = View.GONE

            management.requireView().findViewById<TextView>(R.id.app_problem).visibility = View.GONE
            management.requireView().findViewById<LinearLayout>(R.id.axle_group_toggle).visibility = View.VISIBLE
            management.requireView().findViewById<CustomInputDropDown>(R.id.units_spinner).visibility =
                    View.VISIBLE
            management.requireView().findViewById<Button>(R.id.rego_btn).visibility = View.VISIBLE
            management.requireView().findViewById<Button>(R.id.scheme_btn).visibility = View.VISIBLE
            management.requireView().findViewById<CustomHorizontalScrollView>(R.id.mass_layout_scroll_view).visibility =
                    View.VISIBLE
            // The fetch and vehicle groups are found through the hosting ActivityMain, not through
            // the fragment's view.
            val activity = management.activity as ActivityMain
            // Fetch button is only shown when fetching from scales
            activity.findViewById<Group>(R.id.btn_fetch_mass_group).visibility =
                    if (management.massViewModel.fetchFromScales) View.VISIBLE else View.GONE
            management.requireView().findViewById<Button>(R.id.rego_btn).text = management.massViewModel.selectedRego.toString() + " - " + management.massViewModel.selectedRegoState.toString()
            activity.toggleSendButtonEnabled(true)
            activity.findViewById<Group>(R.id.btn_vehicle_group).visibility = View.VISIBLE
            activity.findViewById<TextView>(R.id.txt_selected_vehicle_type).visibility = View.VISIBLE

            // Find axle type matching ID of user selection
            val found = vehicleType.axleCounts.find { axleCount -> axleCount.id == activity.massViewModel.selectedAxleTypeId }
            // Check we found a count for number of axles
            if (found != null && found.count > 0) {
                // For example, a count of 3 gives "3 Axle ". Without a matching entry with a
                // positive count the text is cleared.
                activity.findViewById<TextView>(R.id.txt_selected_vehicle_type).text = "${found.count} Axle "
            } else {
                activity.findViewById<TextView>(R.id.txt_selected_vehicle_type).text = ""
            }
            // The name is appended to the current text, so it follows any "N Axle " prefix set
            // above.
            activity.findViewById<TextView>(R.id.txt_selected_vehicle_type).append(vehicleType.vehicleConfigName)
            // Clear axle group inputs on changing vehicle type
            management.massViewModel.axleGroupsList.clear()
            // postValue delivers on the main thread later, not before createVehLayout runs.
            management.massViewModel.totalOverWeight.postValue(false)
            // This runs after axleGroupsList is cleared, so the layout is built from an empty
            // list.
            management.createVehLayout()
            management.setInputModeAxleGroup()

            // allowManualEntry only decides editability when values come from scales.
            if (management.massViewModel.fetchFromScales) {
                management.massViewModel.massFieldsEditable.value = management.massViewModel.allowManualEntry
            }
        } else {
            val activity = management.activity as ActivityMain
            activity.toggleSendButtonEnabled(false)
            // The vehicle group stays visible whether or not a type is selected.
            activity.findViewById<Group>(R.id.btn_vehicle_group).visibility = View.VISIBLE
            activity.findViewById<TextView>(R.id.txt_selected_vehicle_type).visibility = View.GONE
            activity.findViewById<Group>(R.id.btn_fetch_mass_group).visibility = View.GONE
            management.requireView().findViewById<TextView>(R.id.no_vehicle_selected).visibility = View.VISIBLE
            management.requireView().findViewById<TextView>(R.id.no_vehicle_selected).text = management.getString(R.string.no_vehicle_selected)
            management.requireView().findViewById<LinearLayout>(R.id.axle_group_toggle).visibility = View.GONE
            management.requireView().findViewById<CustomInputDropDown>(R.id.units_spinner).visibility = View.GONE
            management.requireView().findViewById<Button>(R.id.rego_btn).visibility = View.GONE
            management.requireView().findViewById<Button>(R.id.scheme_btn).visibility = View.GONE
            management.requireView().findViewById<CustomHorizontalScrollView>(R.id.mass_layout_scroll_view).visibility = View.GONE
        }

        // The observer of the previous call is dropped before a new one is added. It is bound to
        // viewLifecycleOwner and is removed when the view is destroyed.
        management.massViewModel.massFieldsEditable.removeObservers(management.viewLifecycleOwner)
        management.massViewModel.massFieldsEditable.observe(management.viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(editable: Boolean?) {
                // Read-only is the inverse of the editable flag. A null value throws at the !!
                // here.
                management.requireView().findViewById<WeightGroupEditText>(R.id.weight_group_total).setReadonly(!editable!!)
                management.massViewModel.axleGroupsList.forEach { group->
                    group.weightInputView?.apply { setReadonly(!editable) }
                }
            }
        })
    }
}
