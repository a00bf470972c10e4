/*
 * Shows the recent driver accounts as rows, letting a logged-in driver log off or change password
 * and a logged-out one be selected or deleted. Once the activity exists, the fragment gets the
 * activity-scoped view model and AccountManager and observes recentAccounts, rebuilding every row
 * from each account's stored user JSON. Log-off rewrites that JSON with isLoggedIn false, restyles
 * the row in place, then broadcasts and notifies TNLoginActivity. The view model and
 * AccountManager fields are internal so RemoveAccountTask can reach them through the listener's
 * fragment.
 */
package com.galritro.apac.common.login.ui.tnlogin

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.login.ACTION_DRIVER_LOGGED_OUT
import com.galritro.apac.common.login.TNLoginActivity
import com.galritro.apac.common.login.TN_EXTERNAL_PIN
import com.galritro.apac.common.login.vm.TNLoginViewModel
import com.galritro.apac.common.ui.showConfirmDialog
import com.galritro.apac.common.ui.showToast

class TNDriverFragment : Fragment() {

    internal lateinit var viewModel: TNLoginViewModel
    internal lateinit var accountManager: AccountManager
    private lateinit var parentView: View
    /**
     * Kept from onCreateView because the observer set up in onActivityCreated rebuilds rows
     * outside that call.
     */
    private lateinit var inflater: LayoutInflater

    companion object {
        fun newInstance(): TNDriverFragment {
            return TNDriverFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.inflater = inflater
        parentView = inflater.inflate(R.layout.tndriver_fragment, container, false)
        return parentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val activity = this.activity!!
        // Scoped to the activity, not the fragment, so the account list is shared with anything
        // else using the same view model in that activity.
        viewModel = ViewModelProviders.of(activity).get(TNLoginViewModel::class.java)
        accountManager = AccountManager.get(activity)
        // Fires on every posted list, including the one RemoveAccountTask posts after a removal,
        // while this fragment is at least started; a null list is ignored.
        viewModel.recentAccounts.observe(
                this,
                Observer<ArrayList<Account>> { accounts ->
                    if (accounts != null) {
                        showAllAccounts(inflater, accounts)
                    }
                })
    }

    private fun showAllAccounts(inflater: LayoutInflater, accounts: ArrayList<Account>) {
        val container = parentView.findViewById<LinearLayout>(R.id.recentDriversContainer)
        // Clears earlier rows so each redraw starts empty instead of appending duplicates.
        container?.removeAllViews()

        val rowColor = resources.getColor(R.color.rowBg)
        val alternateRowColor = resources.getColor(R.color.rowBgAlternate)
        var alternator = false

        for (account in accounts) {
            val row = inflater.inflate(R.layout.driver_list_item, null)
            // Flipped before use, so three accounts get rowBg, rowBgAlternate, rowBg.
            alternator = !alternator
            // Each account's profile is JSON under the user.data key, the same key rewritten on
            // log-off.
            val stringJSON = accountManager.getUserData(account, "user.data")

            val user = TNUserManager.getUserFromJSON(stringJSON)
            row?.setBackgroundColor(if (alternator) rowColor else alternateRowColor)
            val nameText = row?.findViewById<TextView>(R.id.driverNameText)
            nameText?.text = user.firstName + " " + user.lastName
            val stateText = row?.findViewById<TextView>(R.id.driverStateText)
            stateText?.text = user.licenceState

            if (user.isLoggedIn) {
                row?.findViewById<Button>(R.id.logOffBtn)?.setOnClickListener {
                    showConfirmDialog(
                            activity!!,
                            this.getString(R.string.logout_confirmation),
                            this.getString(R.string.logout_confirmation_msg),
                            runnableOnRight = Runnable {
                                val activity = this.activity!!
                                // Read before the logout state is written so the logout event
                                // still carries the selected vehicle's id, which may be null.
                                val vehicle = TNUserManager.getSelectedVehicle(activity)

                                user.isLoggedIn = false

                                // Persisted so the next rebuild from recentAccounts shows this
                                // driver as logged out.
                                accountManager.setUserData(account, "user.data", TNUserManager.getJSONFromUser(user))

                                // The list is not re-posted here, so the row is restyled directly.
                                deselectDriver(row, account)

                                this.activity?.sendBroadcast(
                                        Intent(ACTION_DRIVER_LOGGED_OUT).apply {
                                            putExtra(TN_EXTERNAL_PIN, user.externalPin)
                                        }
                                )

                                (this.activity as TNLoginActivity).sendLogoutEvent(
                                        user,
                                        vehicle?.id)

                                showToast(this.activity!!, this.getString(R.string.user_logged_off), 2)
                            })
                }

                row?.findViewById<ImageButton>(R.id.changePwdBtn)?.setOnClickListener { view ->
                    viewModel.selectedAccount = account
                    (activity as TNLoginActivity).showFragment(4)
                }
            } else {
                deselectDriver(row, account)
            }

            container?.addView(row)
        }

        // No accounts shows the empty-list text and gives the container login_frame_min_height;
        // any account hides the text and drops the height floor to zero.
        if (accounts.size > 0) {
            parentView.findViewById<TextView>(R.id.emptyListText)?.visibility = View.GONE
            container?.minimumHeight = 0
        } else {
            parentView.findViewById<TextView>(R.id.emptyListText)?.visibility = View.VISIBLE
            container
                    ?.minimumHeight = resources.getDimensionPixelSize(R.dimen.login_frame_min_height)
        }
    }

    /**
     * Switches a row to the logged-out look: logged-in controls hidden, text greyed, delete shown,
     * a name tap selects the account before showFragment(3), and delete goes to a
     * DeselectDriverListener for that account.
     */
    fun deselectDriver(accountRow: View, account: Account) {
        accountRow.findViewById<Button>(R.id.logOffBtn)?.visibility = View.GONE
        accountRow.findViewById<ImageButton>(R.id.changePwdBtn)?.visibility = View.INVISIBLE
        accountRow.findViewById<ImageView>(R.id.selectedIcon)?.visibility = View.INVISIBLE

        accountRow.findViewById<TextView>(R.id.driverNameText)?.setTextColor(resources.getColor(R.color.gray))
        accountRow.findViewById<TextView>(R.id.driverStateText)?.setTextColor(resources.getColor(R.color.gray))

        accountRow.findViewById<Button>(R.id.deleteBtn)?.visibility = View.VISIBLE
        accountRow.findViewById<TextView>(R.id.driverNameText)?.setOnClickListener { view ->
            viewModel.selectedAccount = account
            (activity as TNLoginActivity).showFragment(3)
        }
        accountRow.findViewById<Button>(R.id.deleteBtn)?.setOnClickListener(DeselectDriverListener(this, account))
    }
}
