/*
 * Watches the view model's syncing flag, but only while a user is logged in. True opens one
 * syncing dialog and schedules a 30-second timeout, which hides it with a timeout message and
 * stops observing. False or null restores the persisted vehicle in the background, hides the
 * dialog with a success message and clears it. The dialog, the shown flag and the handler live on
 * the activity.
 */
package com.galritro.apac.massmanagement.ui

import androidx.lifecycle.Observer
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.ui.hideLoadingDialog
import com.galritro.apac.common.ui.showLoadingDialog
import com.galritro.apac.massmanagement.R
import org.jetbrains.anko.doAsync

internal class SyncDialogObserver<T>(private val activity: ActivityMain) : Observer<Boolean> {

    override fun onChanged(t: Boolean?) {
        val loggedInUser = TNUserManager.getLoggedInUser(activity)
        if (loggedInUser != null) {
            if (t == true) {
                if (!activity.isDestroyed) {
                    activity.alreadyShowSyncingDialog = true
                    // Repeated true values open no second dialog and start no second timeout while
                    // one is held.
                    if (activity.syncingDialog == null) {
                        activity.syncingDialog = showLoadingDialog(
                                activity,
                                activity.getString(R.string.syncing)
                        )

                        activity.handler.postDelayed({
                            hideLoadingDialog(
                                    activity.syncingDialog,
                                    successMsg = activity.getString(R.string.timeout)
                            )
                            // Removes every observer this activity registered on the syncing
                            // LiveData, this one included.
                            activity.massViewModel.isSyncing().removeObservers(activity)
                        }, 30_000)
                    }
                }
            } else if (t == false || t == null) {
                // Sync complete
                activity.doAsync {
                    activity.massViewModel.restorePersistedVehicle()
                }

                hideLoadingDialog(activity.syncingDialog, successMsg = activity.getString(R.string.success))
                // Cleared so that the next true value opens a new dialog.
                activity.syncingDialog = null

                // A false or null that comes before any true leaves the observer registered, so a
                // later sync is still seen.
                if (activity.alreadyShowSyncingDialog) {
                    // Remove observer when observe syncing is successful and has already shown a dialog.
                    activity.massViewModel.isSyncing().removeObservers(activity)
                }
            }
        }
    }
}
