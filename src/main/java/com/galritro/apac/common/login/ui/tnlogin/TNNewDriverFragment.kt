/*
 * Signs up a new driver on the device: it checks the typed username and password, rejects names
 * that already exist as "com.tnau.auth" accounts, and asks the shared login view model to
 * authenticate them remotely. On success it saves the driver as a device account with its user
 * JSON and token, first removing the least recently logged-in account once the limit is reached.
 * onCreateView must run before createNewDriver because the input fields are read from parentView.
 * onActivityCreated sets up the account manager, view model and utils that the later methods use.
 */
package com.galritro.apac.common.login.ui.tnlogin

import android.accounts.Account
import android.accounts.AccountManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.login.TNLoginActivity
import com.galritro.apac.common.login.vm.TNLoginViewModel
import com.galritro.apac.common.net.ApiResponse
import com.galritro.apac.common.net.CommsConstants
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.common.ui.hideLoadingDialog
import com.galritro.apac.common.ui.showLoadingDialog
import com.galritro.apac.common.ui.showMsgDialog
import com.galritro.apac.common.user.User

class TNNewDriverFragment : Fragment() {

    companion object {
        fun newInstance() = TNNewDriverFragment()
    }

    private lateinit var viewModel: TNLoginViewModel
    private lateinit var accountManager: AccountManager
    /**
     * Eviction runs only when the account count equals this value exactly, so that adding one more
     * keeps the total at 10.
     */
    private val MAX_RECENT_DRIVERS = 10
    private lateinit var utils : Utils
    private lateinit var parentView : View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        parentView = inflater.inflate(R.layout.tnnew_driver_fragment, container, false)
        return parentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        accountManager = AccountManager.get(activity)
        // The view model is scoped to the activity, so recentAccounts and selectedAccount are the
        // same instances the activity and its other fragments see.
        viewModel = ViewModelProviders.of(activity!!).get(TNLoginViewModel::class.java)
        utils = Utils(activity!!)
    }

    /**
     * Returns false after showing a dialog when validation fails, and true as soon as the remote
     * check has been started; the login outcome arrives later in the observer.
     */
    fun createNewDriver(): Boolean {
        val userText = parentView.findViewById<CustomInputText>(R.id.userNameText)?.text
        val passwordText = parentView.findViewById<CustomInputText>(R.id.passwordText)?.text

        // Check username isn't empty and has no spaces
       if(userText.isNullOrBlank() || userText.contains(" ")) {
           activity!!.showMsgDialog(
               getString(R.string.error),
               getString(R.string.invalid_username_msg)
           )
           parentView.findViewById<CustomInputText>(R.id.userNameText)
               ?.setShowValidationError()
           return false
        }
        // Names are compared exactly, so "Driver" does not clash with an existing "driver".
        val accounts = accountManager.getAccountsByType("com.tnau.auth")
        for (account in accounts) {
            if(account.name == userText) {
                activity!!.showMsgDialog(
                    getString(R.string.user_already_exists),
                    getString(R.string.user_already_exists_msg)
                )
                return false
            }
        }

        if(passwordText.isNullOrBlank()) {
            activity!!.showMsgDialog(
                getString(R.string.error),
                getString(R.string.empty_password_msg)
            )
            parentView.findViewById<CustomInputText>(R.id.passwordText)
                ?.setShowValidationError()
            return false
        }
        // Each handled response code hides this dialog with a short label before running its
        // follow-up action.
        val loadingDialog = activity!!.showLoadingDialog(resources.getString(R.string.verifying_driver))
        val env = utils.environment()

        // Authenticate from provided details
        viewModel.authenticateUserFromRemote(userText, passwordText, env, TNUserManager.getRegion(activity!!)).observe(this, object : Observer<ApiResponse> {
            override fun onChanged(t: ApiResponse?) {
                if(t != null) {
                    when(t.responseCode) {
                        CommsConstants.ApiResponseCodes.SUCCESS -> {
                            val verificationSuccess = getString(R.string.success)
                            // Kept as a local function so that hideLoadingDialog can run it after
                            // the dialog closes.
                            fun success() {
                                val user = t.responseObject as User
                                // Eviction runs before the add: with 10 accounts the oldest is
                                // removed, leaving 9, and the new one brings the total back to 10.
                                removeExcessAccounts()
                                val account = Account(userText, "com.tnau.auth")
                                val userData = Bundle()
                                // removeExcessAccounts reads this "user.data" JSON back to find
                                // each account's lastLoginTime.
                                userData.putString("user.data", TNUserManager.getJSONFromUser(user))
                                accountManager.addAccountExplicitly(account, passwordText, userData)
                                accountManager.setAuthToken(account, "Full access", user.auth?.token)
                                val recentAccounts = viewModel.recentAccounts.value
                                recentAccounts?.add(account)
                                // The same list instance is changed and then posted again, so
                                // observers are told of the new entry.
                                viewModel.recentAccounts.postValue(recentAccounts)
                                viewModel.selectedAccount = account
                                (activity as TNLoginActivity).loginAndClose(passwordText)
                            }

                            hideLoadingDialog(loadingDialog, { success() }, verificationSuccess)
                        }
                        CommsConstants.ApiResponseCodes.UNAUTHORIZED -> {
                            val verificationFailed = getString(R.string.invalid)
                            hideLoadingDialog(loadingDialog,
                                {
                                    // The message is built from the server's attempt limit and
                                    // failure count for this user.
                                    activity!!.showMsgDialog(getString(R.string.error),
                                        Utils.getUserLoginErrorMsg(
                                            activity!!,
                                            t.maxAttempts,
                                            t.failedAttempts
                                        )
                                    )
                                }, verificationFailed
                            )
                        }
                        CommsConstants.ApiResponseCodes.COMMS_ERROR -> {
                            val error = getString(R.string.error)
                            hideLoadingDialog(loadingDialog,
                                {
                                    activity!!.showMsgDialog(
                                        getString(R.string.error),
                                        getString(R.string.network_error_msg)
                                    )
                                },
                                error
                            )
                        }
                        else -> {}
                    }
                }
            }
        })
        return true
    }

    /** Safety check - when the maximum number of driver accounts is reached, the least recently logged-in one is removed **/
    private fun removeExcessAccounts() {
        val recentDrivers = accountManager.getAccountsByType("com.tnau.auth")
        // The user JSON is parsed only when the limit is hit, since the scan is needed just to
        // choose an account to remove.
        if(recentDrivers.size == MAX_RECENT_DRIVERS) {
            var oldestAccount: Account? = null
            var oldestLogin: Long = 0
            // A linear scan for the smallest lastLoginTime; on ties the first account found is
            // kept, so with times 500, 300, 300 the second account is chosen.
            for(account in recentDrivers) {
                if(oldestAccount == null) {
                    oldestAccount = account
                    oldestLogin = TNUserManager.getUserFromJSON(accountManager.getUserData(account, "user.data")).lastLoginTime.time
                } else {
                    val accountLogin = TNUserManager.getUserFromJSON(accountManager.getUserData(account, "user.data")).lastLoginTime.time
                    if(accountLogin < oldestLogin) {
                        oldestAccount = account
                        oldestLogin = accountLogin
                    }
                }
            }
            oldestAccount?.let {
                // The removal is asynchronous; with no callback or handler its result is not
                // awaited before the new account is added.
                accountManager.removeAccount(oldestAccount, null, null)
                // The selection is cleared whatever was selected, and success() then sets it to
                // the new account.
                viewModel.selectedAccount = null
                val recentAccounts = viewModel.recentAccounts.value
                recentAccounts?.remove(oldestAccount)
                viewModel.recentAccounts.postValue(recentAccounts)
            }
        }
    }
}
