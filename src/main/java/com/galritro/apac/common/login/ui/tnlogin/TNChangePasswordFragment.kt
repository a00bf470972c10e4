/*
 * Collects the old, new and confirmed passwords, checks them on the device, and sends a
 * change-password request through the activity-scoped login view model. performChangePassword
 * stops at the first failed check with a dialog and marked fields. Otherwise it shows a loading
 * dialog and observes the request. On SUCCESS it replaces the password that AccountManager holds
 * for the selected account, so later old-password checks still match. onCreateView and
 * onActivityCreated must both run before performChangePassword, which uses the late-initialised
 * fields they set.
 */
package com.galritro.apac.common.login.ui.tnlogin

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
import com.galritro.apac.common.login.vm.TNLoginViewModel
import com.galritro.apac.common.net.CommsConstants
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.common.ui.showLoadingDialog
import com.galritro.apac.common.ui.showMsgDialog

class TNChangePasswordFragment : Fragment() {

    private lateinit var  viewModel: TNLoginViewModel
    private lateinit var parentView: View
    private lateinit var accountManager: AccountManager
    private lateinit var utils: Utils

    companion object {
        fun newInstance() = TNChangePasswordFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        parentView = inflater.inflate(R.layout.tnchange_password_fragment, container, false)
        return parentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        accountManager = AccountManager.get(activity)
        // Scoped to the host activity, so selectedAccount comes from the activity's view model
        // instance.
        viewModel = ViewModelProviders.of(activity!!).get(TNLoginViewModel::class.java)
        utils = Utils(activity!!)
    }

    /**
     * Returns false when a check fails and true once the request is sent; true does not mean the
     * change succeeded.
     */
    fun performChangePassword(): Boolean {
        val accountName = viewModel.selectedAccount?.name
        val oldPassword = parentView.findViewById<CustomInputText>(R.id.oldPasswordText)?.getText()
        val newPassword = parentView.findViewById<CustomInputText>(R.id.newPasswordText)?.getText()
        val confirmedNewPassword = parentView.findViewById<CustomInputText>(R.id.confirmNewPasswordText)?.getText()
        //Blank validation
        if (oldPassword.isNullOrBlank()) {
            showMsgDialog(
                activity!!,
                getString(R.string.error),
                getString(R.string.blank_password_msg)
            )
            parentView.findViewById<CustomInputText>(R.id.oldPasswordText).setShowValidationError()
            return false
        }
        else if (oldPassword != accountManager.getPassword(viewModel.selectedAccount)) {
            showMsgDialog(
                activity!!,
                getString(R.string.invalid_password),
                getString(R.string.incorrect_password_msg)
            )
            parentView.findViewById<CustomInputText>(R.id.oldPasswordText).setShowValidationError()
            return false
        }
        else if(newPassword.isNullOrBlank() || newPassword.length < 4 || confirmedNewPassword.isNullOrBlank() || confirmedNewPassword.length < 4)
        {
            showMsgDialog(
                activity!!,
                getString(R.string.invalid_new_password),
                getString(R.string.invalid_length_new_password)
            )
            parentView.findViewById<CustomInputText>(R.id.newPasswordText).setShowValidationError()
            parentView.findViewById<CustomInputText>(R.id.confirmNewPasswordText).setShowValidationError()
            return false
        }
        else if(newPassword != confirmedNewPassword)
        {
            showMsgDialog(
                activity!!,
                getString(R.string.unmatched_password),
                getString(R.string.unmatched_password_msg)
                )
            parentView.findViewById<CustomInputText>(R.id.newPasswordText).setShowValidationError()
            parentView.findViewById<CustomInputText>(R.id.confirmNewPasswordText).setShowValidationError()
            return false
        }
        else {
            val progressDialog = showLoadingDialog(activity!!, resources.getString(R.string.change_password))
            // Call change password API
            val authToken = TNUserManager.getAuthTokenOfLoggedInUser(activity!!)!!
            // The observer is tied to this fragment's lifecycle; the dialog closes on any response
            // code, and only SUCCESS changes stored state.
            viewModel.changeUserPassword(accountName!!, oldPassword, newPassword, authToken, env = utils.environment(), region = TNUserManager.getRegion(activity!!)).observe(this, Observer { apiResponse ->
                progressDialog.dismiss()
                if (apiResponse.responseCode == CommsConstants.ApiResponseCodes.SUCCESS) {
                    // Keep the stored account password in step with the new one
                    accountManager.setPassword(viewModel.selectedAccount, newPassword)
                }
            })
        }
        return true
    }
}
