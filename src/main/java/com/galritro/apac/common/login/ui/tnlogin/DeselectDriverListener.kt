/*
 * Click handler that asks the user to confirm removing the account. Only the right (yes) button
 * runs RemoveAccountTask, which is given this listener.
 */
package com.galritro.apac.common.login.ui.tnlogin

import android.accounts.Account
import android.view.View
import com.galritro.apac.common.R
import com.galritro.apac.common.ui.showConfirmDialog

/**
 * Asks before removing the driver's account from the device.
 */
internal class DeselectDriverListener(val fragment: TNDriverFragment, val account: Account) : View.OnClickListener {

    /**
     * activity!! throws if the fragment is detached at click time.
     */
    override fun onClick(v: View) {
        showConfirmDialog(
            fragment.activity!!,
            fragment.getString(R.string.confirmation),
            "Remove ${account.name}?",
            runnableOnRight = RemoveAccountTask(this)
        )
    }
}
