/*
 * Posts to selectedUnit the available unit whose name equals the drop-down's selected value. With
 * no selection nothing is posted, and with zero or several matches null is posted.
 */
package com.galritro.apac.massmanagement.ui

import com.galritro.apac.common.ui.CustomInputDropDown

internal class UnitSelectionRunnable(
        private val unitSelector: CustomInputDropDown,
        private val massFragment: FragmentMassManagement
) : Runnable {

    override fun run() {
        unitSelector.getSelectedValue()?.let {
            massFragment.massViewModel.selectedUnit.postValue(
                    massFragment.massViewModel.availableUnits.singleOrNull { unit -> it == unit.name }
            )
        }
    }
}
