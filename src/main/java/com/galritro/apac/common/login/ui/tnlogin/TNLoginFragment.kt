/*
 * Shows the selected account's driver name, checks a typed password with the remote service, and
 * on acceptance refreshes the last chosen vehicle before passing the password to the hosting
 * TNLoginActivity. The fragment shares an activity-scoped TNLoginViewModel, so selectedAccount
 * must already be set when onActivityCreated runs. performLogin drives the flow:
 * authenticateNewDriver reports (unauthorized, offline) through a callback, then
 * updateSelectedVehicle runs, and loginAndClose comes last. The company key loads in the
 * background and is unwrapped with !! when a vehicle is fetched.
 */
package com.galritro.apac.common.login.ui.tnlogin

import android.accounts.AccountManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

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

import org.jetbrains.anko.doAsync

class TNLoginFragment : Fragment()
{
    companion object
    {
        fun newInstance() = TNLoginFragment()
    }

    /**
     * Set in onCreateView and read by later methods to find the name and password views.
     */
    private lateinit var parentView: View

    private lateinit var viewModel: TNLoginViewModel
    private lateinit var accountManager: AccountManager
    private lateinit var utils : Utils
    /**
     * Stays null until the background task in onActivityCreated fills it; updateSelectedVehicle
     * unwraps it with !!.
     */
    private var apiKey : String? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        parentView = inflater.inflate(R.layout.tnlogin_fragment, container, false)
        return parentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?)
    {
        super.onActivityCreated(savedInstanceState)
        // Scoping to the activity lets this fragment read the same selectedAccount the activity
        // holds.
        viewModel = ViewModelProviders.of(activity!!).get(TNLoginViewModel::class.java)
        accountManager = AccountManager.get(activity)
        utils = Utils(activity!!)

        // "user.data" holds the user as JSON; authenticateNewDriver rewrites it after a successful
        // remote check.
        val userJSON : String = accountManager.getUserData(viewModel.selectedAccount, "user.data")
        val user : User = TNUserManager.getUserFromJSON(userJSON)
        parentView.findViewById<TextView>(R.id.driverNameText)!!.text =
            "${user.firstName} ${user.lastName}"

        // Runs off the main thread; the key is fetched only while apiKey is still null, so an
        // existing value is kept.
        doAsync {
            apiKey ?: let {
                apiKey = utils.companyKey()!!
            }
        }
    }

    fun performLogin()
    {
        val passwordText : CustomInputText? = parentView.findViewById(R.id.passwordText)
        val passwordString = passwordText?.getText()

        // A null or blank password makes authenticateNewDriver return before the callback, so
        // nothing further happens. For example, when offline with "abc" typed and "abc" stored,
        // login proceeds; with "xyz" stored, it stops without a message.
        authenticateNewDriver(passwordString) { unauthorized, offline ->
            if (unauthorized) {
                return@authenticateNewDriver
            }
            // Without a connection, only the password last stored on the account is accepted
            if (offline && accountManager.getPassword(viewModel.selectedAccount) != passwordString) {
                return@authenticateNewDriver
            }
            // passwordString is non-null here, because the callback is reached only after the
            // blank check passed.
            updateSelectedVehicle {
                (activity as TNLoginActivity).loginAndClose(passwordString!!)
            }
        }
    }

    /**
     * With no stored vehicle, onComplete runs at once; otherwise it runs after the loading dialog
     * hides, whichever of the handled outcomes the fetch returns.
     */
    internal fun updateSelectedVehicle(onComplete : () -> Unit)
    {
        val lastSelectedVehicle = TNUserManager.getSelectedVehicle(activity!!, viewModel.selectedAccount)
        lastSelectedVehicle?.let {

            val dialog = showLoadingDialog(activity!!, resources.getString(R.string.updating_vehicle))
            viewModel.fetchVehicle(
                lastSelectedVehicle.id, 
                apiKey!!, 
                utils.environment(),
                TNUserManager.getRegion(activity!!)
            ).observe(
                this, object : Observer<ApiResponse> {
                    override fun onChanged(response: ApiResponse?)
                    {
                        if (response != null) {
                            response.responseCode?.let {
                                // Codes other than these three neither hide the dialog nor call
                                // onComplete, so login stalls there.
                                when (it) {
                                    CommsConstants.ApiResponseCodes.SUCCESS -> {
                                        hideLoadingDialog(dialog, Runnable { onComplete() }, getString(R.string.success))
                                    }
                                    CommsConstants.ApiResponseCodes.UNAUTHORIZED -> {
                                        hideLoadingDialog(dialog, Runnable { onComplete() }, getString(R.string.invalid))
                                    }
                                    CommsConstants.ApiResponseCodes.COMMS_ERROR -> {
                                        hideLoadingDialog(dialog, Runnable { onComplete() }, getString(R.string.offline))
                                    }
                                    else -> {}
                                }
                            }
                        } else {
                            // A null response is treated like a comms error and still lets login
                            // continue.
                            hideLoadingDialog(dialog, Runnable { onComplete() }, getString(R.string.offline))
                        }
                    }
                }
            )

        } ?: let {

            onComplete()
        }
    }

    // onComplete receives (unauthorized, offline)
    private fun authenticateNewDriver(password : String?, onComplete : (Boolean, Boolean) -> Unit): Boolean
    {
        // The account name is unwrapped before the password check, so a missing selected account
        // fails even for an empty password.
        val accountUsername : String = viewModel.selectedAccount?.name!!

        // Returning false here skips onComplete entirely; the field is marked with a validation
        // error instead.
        if (password.isNullOrBlank()) {
            showMsgDialog(activity!!, getString(R.string.error), getString(R.string.empty_password_msg))
            parentView.findViewById<CustomInputText>(R.id.passwordText)!!.setShowValidationError()
            return false
        }

        val dialog = showLoadingDialog(activity!!, resources.getString(R.string.verifying_driver))

        val environment = utils.environment()
        viewModel.authenticateUserFromRemote(
            accountUsername,
            password,
            environment,
            TNUserManager.getRegion(activity!!)
        ).observe(this, object : Observer<ApiResponse> {
                override fun onChanged(response: ApiResponse?)
                {
                    if (response != null) {
                        response.responseCode?.let {
                            when (it) {
                                CommsConstants.ApiResponseCodes.SUCCESS -> {
                                    // Storing the returned user and the password happens before
                                    // onComplete, and that stored password is what the offline
                                    // comparison in performLogin checks later.
                                    hideLoadingDialog(dialog,
                                        Runnable {
                                            val user : User = response.responseObject as User
                                            accountManager.setUserData(
                                                viewModel.selectedAccount,
                                                "user.data",
                                                TNUserManager.getJSONFromUser(user))
                                            accountManager.setPassword(viewModel.selectedAccount, password)
                                        
                                            onComplete(false, false)
                                        }, getString(R.string.success))
                                }
                                CommsConstants.ApiResponseCodes.UNAUTHORIZED -> {
                                    hideLoadingDialog(dialog,
                                        Runnable {

                                            // The message is built from the server's maxAttempts
                                            // and failedAttempts counts.
                                            showMsgDialog(activity!!, getString(R.string.error), Utils.getUserLoginErrorMsg(activity!!, response.maxAttempts, response.failedAttempts))

                                        }, getString(R.string.invalid))
                                    // Called at once rather than inside the Runnable, so
                                    // performLogin stops before the error dialog appears.
                                    onComplete(true, false)
                                }
                                CommsConstants.ApiResponseCodes.COMMS_ERROR -> {
                                    // onComplete(false, true) follows immediately, leaving the
                                    // stored-password comparison in performLogin to decide.
                                    hideLoadingDialog(dialog, Runnable {}, getString(R.string.offline))
                                    onComplete(false, true)
                                }
                                else -> {}
                            }
                        }
                    } else {
                        hideLoadingDialog(dialog, Runnable {}, getString(R.string.offline))
                        onComplete(false, true)
                    }
                }

            }
        )
        // True only means the request was started; the outcome arrives through onComplete, and
        // performLogin ignores this value.
        return true
    }
}
