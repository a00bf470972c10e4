/*
 * Removes the listener's account from the AccountManager and, if removal reports success, drops it
 * from the view model's recent-accounts list so observers redraw; a failure is only logged.
 */
package com.galritro.apac.common.login.ui.tnlogin

import android.accounts.AccountManagerCallback

import timber.log.Timber

internal class RemoveAccountTask(private val listener: DeselectDriverListener) : Runnable {

    override fun run() {

        listener.fragment.accountManager.removeAccount(
                listener.account,
                AccountManagerCallback<Boolean> { future ->
                    val success = future.result
                    if (success) {
                        // The list is edited in place, then re-posted to notify observers.
                        val data = listener.fragment.viewModel.recentAccounts.value
                        data?.remove(listener.account)
                        listener.fragment.viewModel.recentAccounts.postValue(data)
                    } else {
                        Timber.e("Error Removing Account!")
                    }
                },
                null)
    }
}
