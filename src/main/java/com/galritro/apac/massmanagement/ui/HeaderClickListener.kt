/*
 * Clicking the header fetches masses from the scales. When the view model reports altered values,
 * a confirm dialog with warning text appears first, and the fetch then runs only as the dialog's
 * right-hand button action.
 */
package com.galritro.apac.massmanagement.ui

import android.view.View
import com.galritro.apac.common.ui.showConfirmDialog
import com.galritro.apac.massmanagement.R

internal class HeaderClickListener(private val activity: ActivityMain) : View.OnClickListener {

    override fun onClick(v: View) {
        if (activity.massViewModel.isValuesAltered()) {
            showConfirmDialog(
                    activity,
                    activity.getString(R.string.warning),
                    activity.getString(R.string.fetch_mass_message),
                    activity.getString(R.string.ok),
                    activity.getString(R.string.cancel),
                    null,
                    runnableOnRight = Runnable { activity.fetchMassFromScales() }
            )
        } else {
            activity.fetchMassFromScales()
        }
    }
}
