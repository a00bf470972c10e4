/*
 * Runs a driver login flow inside one activity, swapping five numbered fragment screens into a
 * shared container and showing only the bottom action buttons that belong to each screen. The
 * current screen number lives in the view model, and the button handlers cast currentFragment to
 * the fragment type that number implies. A login checks the typed password against the
 * AccountManager password, rewrites the logged-in flag on every stored account, broadcasts logout
 * and login intents and publishes driver logoff and logon events through the comms publisher. The
 * activity then finishes with an authenticator result, or first detours through vehicle selection.
 */
package com.galritro.apac.common.login

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.AccountAuthenticatorAppCompatActivity
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.db.model.Config
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.gps.AppGps
import com.galritro.apac.common.login.ui.tnlogin.TNChangePasswordFragment
import com.galritro.apac.common.login.ui.tnlogin.TNDriverFragment
import com.galritro.apac.common.login.ui.tnlogin.TNLoginFragment
import com.galritro.apac.common.login.ui.tnlogin.TNNewDriverFragment
import com.galritro.apac.common.login.ui.tnlogin.TNVehicleSelectionFragment
import com.galritro.apac.common.login.vm.TNLoginViewModel
import com.galritro.apac.common.net.CommonNotify
import com.galritro.apac.common.net.CommsConstants
import com.galritro.apac.common.net.CommsMessage
import com.galritro.apac.common.settings.Constants
import com.galritro.apac.common.ui.showConfirmDialog
import com.galritro.apac.common.ui.showMsgDialog
import com.galritro.apac.common.ui.showToast
import com.galritro.apac.common.user.User

import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class TNLoginActivity : AccountAuthenticatorAppCompatActivity()  {

    /**
     * Holds currentScreen, recentAccounts and selectedAccount, and is kept across configuration
     * changes.
     */
    private lateinit var viewModel: TNLoginViewModel
    private lateinit var accountManager: AccountManager
    /**
     * Assigned only by showFragment, and cast by the button handlers, so it must always match
     * viewModel.currentScreen.
     */
    private lateinit var currentFragment: Fragment
    /**
     * When true, leaving the vehicle screen by back or by vehicleSelected finishes the activity
     * instead of returning to screen 1.
     */
    var directVehicleSelection = false

    /**
     * Used by showFragment when reverseAnimation is true.
     */
    private var animationNewFragmentEntry = android.R.anim.slide_in_left
    private var animationOldFragmentExit = android.R.anim.slide_out_right

    /**
     * Used by showFragment when reverseAnimation is false.
     */
    private var animationBackFragmentEntry = R.anim.slide_in_right
    private var animationBackFragmentExit = R.anim.slide_out_left

    /**
     * Provides the vehicle config, GPS JSON, date formatter, device id and application name used
     * below.
     */
    val utils = Utils(this)

    // region Lifecycle:

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tnlogin_activity)
        // The view model must be obtained before showFragment, which reads and writes
        // currentScreen.
        viewModel = ViewModelProviders.of(this).get(TNLoginViewModel::class.java)
        setupView()
        // Shows whatever screen the view model holds, so a recreated activity stays on the same
        // step.
        showFragment(viewModel.currentScreen)
        accountManager = AccountManager.get(this)
        loadAllAccounts()

        // A direct launch simulates a tap on the vehicle button, so the login check and the
        // backend-vehicle dialog still apply. With nobody logged in, only the message dialog
        // appears.
        val directVehSelection = intent.getBooleanExtra(Constants.LOGIN_EXTRA_DIRECT_VEHICLE_SELECTION, false)

        if (directVehSelection) {
            directVehicleSelection = true
            findViewById<ImageButton>(R.id.vehicleBtn).performClick()
        }
    }

    // endregion

    // region Setup:

    private fun loadAllAccounts() {
        // Reads the accounts of the authenticator type. postValue delivers the list to observers
        // asynchronously on the main thread.
        val accounts = accountManager.getAccountsByType("com.tnau.auth")
        val accountList = ArrayList<Account>()
        for (account in accounts) accountList.add(account)
        viewModel.recentAccounts.postValue(accountList)
    }

    private fun setupView() {
        findViewById<ImageButton>(R.id.newDriverBtn).setOnClickListener { showFragment(2) }
        findViewById<ImageButton>(R.id.vehicleBtn).setOnClickListener {

            // Vehicle selection is only offered once a driver is logged in.
            if(TNUserManager.getLoggedInUser(this) != null) {

                // A null vehicle name becomes an empty string in the dialog text.
                val vehicleName: String = utils.vehicleName() ?: ""
                val vehicleRegistrationConfig: Config? = utils.vehicleRegistrationConfig()
                // Region "AU" selects the longer system label used in the title and the message.
                val siteName: String = if (TNUserManager.getRegion(this) == "AU") "NextGen/TN360" else "TN360"

                // A registration with a value whose source is not "USER" is treated as fixed by
                // the backend, and only a dialog is shown. A missing config, a null value or
                // source "USER" opens screen 5.
                if (vehicleRegistrationConfig?.value != null && vehicleRegistrationConfig.source != "USER") {

                    val title: String = String.format(resources.getString(R.string.vehicle_set_by_backend), siteName)
                    // Replaces the #vehicle_name, #vehicle_reg and #system_name placeholders in
                    // the resource text.
                    val message = resources.getString(R.string.vehicle_set_by_backend_msg)
                        .replace("#vehicle_name", vehicleName)
                        .replace("#vehicle_reg", vehicleRegistrationConfig.value!!)
                        .replace("#system_name", siteName)

                    showMsgDialog(this, title, message)
                } else {
                    showFragment(5)
                }

            } else {
                showMsgDialog(this, resources.getString(R.string.login_required), resources.getString(R.string.vehicle_login_msg))
            }
        }
        // The done button is visible only on screen 2, so the cast holds as long as screens and
        // buttons stay in sync.
        findViewById<ImageButton>(R.id.doneBtn).setOnClickListener {
            (currentFragment as TNNewDriverFragment).createNewDriver()
        }
        // Confirm is shared by screens 4 and 5 and dispatches on currentScreen. On any other
        // screen it does nothing.
        findViewById<ImageButton>(R.id.confirmBtn).setOnClickListener {
            if (viewModel.currentScreen == 4) (currentFragment as TNChangePasswordFragment).performChangePassword()
            else if (viewModel.currentScreen == 5) (currentFragment as TNVehicleSelectionFragment).performVehicleSelection()
        }
        findViewById<ImageButton>(R.id.loginBtn).setOnClickListener {
            (currentFragment as TNLoginFragment).performLogin()
        }
    }

    /**
     * Returns to the driver screen with the reverse animation, then finishes if launched for
     * direct vehicle selection.
     */
    fun vehicleSelected(){
        showFragment(1, true)

        if(directVehicleSelection)
            finish()
    }

    // endregion

    // region Navigation:

    fun showFragment(screen: Int, reverseAnimation:Boolean = false) {
        // Hides every action button first, and each case below re-shows only its own.
        findViewById<ImageButton>(R.id.confirmBtn).visibility = View.GONE
        findViewById<TextView>(R.id.confirmText).visibility = View.GONE
        findViewById<ImageButton>(R.id.doneBtn).visibility = View.GONE
        findViewById<TextView>(R.id.doneText).visibility = View.GONE
        findViewById<ImageButton>(R.id.loginBtn).visibility = View.GONE
        findViewById<TextView>(R.id.loginText).visibility = View.GONE
        findViewById<ImageButton>(R.id.newDriverBtn).visibility = View.GONE
        findViewById<TextView>(R.id.newDriverText).visibility = View.GONE
        findViewById<ImageButton>(R.id.vehicleBtn).visibility = View.GONE
        findViewById<TextView>(R.id.vehicleText).visibility = View.GONE
        // The screen must be 1–5. For any other value the fragment stays unassigned, and reading
        // it at the assignment below throws.
        lateinit var fragment: Fragment
        when (screen) {
            1 -> {
                findViewById<ImageButton>(R.id.newDriverBtn).visibility = View.VISIBLE
                findViewById<TextView>(R.id.newDriverText).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.vehicleBtn).visibility = View.VISIBLE
                findViewById<TextView>(R.id.vehicleText).visibility = View.VISIBLE
                // Back from screen 1 returns RESULT_OK with the launching intent only when someone
                // is logged in. Otherwise the activity finishes with the default canceled result.
                findViewById<ImageButton>(R.id.backBtn).setOnClickListener { // Back from login:
                    if (TNUserManager.getLoggedInUser(this) != null) setResult(Activity.RESULT_OK, intent)
                    this@TNLoginActivity.finish()
                }
                fragment = TNDriverFragment.newInstance()
                findViewById<TextView>(R.id.titleText).text = resources.getString(R.string._driver_login)
            }
            2 -> {
                findViewById<ImageButton>(R.id.doneBtn).visibility = View.VISIBLE
                findViewById<TextView>(R.id.doneText).visibility = View.VISIBLE
                // Each call replaces the back listener, and onBackPressed clicks this button, so
                // back always follows the current screen.
                findViewById<ImageButton>(R.id.backBtn).setOnClickListener { showFragment(1, true) }
                fragment = TNNewDriverFragment.newInstance()
                findViewById<TextView>(R.id.titleText).text = resources.getString(R.string._new_driver)
            }
            3 -> {
                findViewById<ImageButton>(R.id.loginBtn).visibility = View.VISIBLE
                findViewById<TextView>(R.id.loginText).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.backBtn).setOnClickListener { showFragment(1, true) }
                fragment = TNLoginFragment.newInstance()
                findViewById<TextView>(R.id.titleText).text = resources.getString(R.string._login)
            }
            4 -> {
                findViewById<ImageButton>(R.id.confirmBtn).visibility = View.VISIBLE
                findViewById<TextView>(R.id.confirmText).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.backBtn).setOnClickListener { showFragment(1, true) }
                fragment = TNChangePasswordFragment.newInstance()
                findViewById<TextView>(R.id.titleText).text = resources.getString(R.string._change_password)
            }
            5 -> {
                findViewById<ImageButton>(R.id.confirmBtn).visibility = View.VISIBLE
                findViewById<TextView>(R.id.confirmText).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.backBtn).setOnClickListener {
                    if(directVehicleSelection)
                        finish()
                    else
                        showFragment(1, true)
                }
                fragment = TNVehicleSelectionFragment.newInstance()
                findViewById<TextView>(R.id.titleText).text = resources.getString(R.string._vehicle)
            }

        }
        // Stored before the transaction so the handlers and a recreated activity see the new
        // screen.
        viewModel.currentScreen = screen
        currentFragment = fragment
        val transaction = supportFragmentManager.beginTransaction()

        if(reverseAnimation) {
            transaction.setCustomAnimations(animationNewFragmentEntry, animationOldFragmentExit)
        } else {
            transaction.setCustomAnimations(animationBackFragmentEntry, animationBackFragmentExit)
        }

        transaction.replace(R.id.container, currentFragment, null)
        // Lets a call made after the state is saved (for example from a dialog callback) proceed
        // without throwing. The fragment change may then be lost on restore.
        transaction.commitAllowingStateLoss()
    }

    // endregion

    // region Login Flow:

    private fun performAuthenticatorLogin(toLogin: Account) {
        // Reads each account's user JSON from "user.data" and writes it back with the updated
        // flag.
        val accounts = accountManager.getAccountsByType("com.tnau.auth")

        for (account in accounts) {
            var user = TNUserManager.getUserFromJSON(accountManager.getUserData(account, "user.data"))
            // Only the account equal to toLogin gets isLoggedIn true and a fresh lastLoginTime.
            // Every other account is rewritten with false.
            user.isLoggedIn = account == toLogin
            if (user.isLoggedIn) user.lastLoginTime = Date()
            accountManager.setUserData(account, "user.data", TNUserManager.getJSONFromUser(user))
        }
    }

     /**
      * A blank password shows an error dialog. Otherwise the password is compared with the
      * AccountManager password of viewModel.selectedAccount, and a mismatch shows the
      * invalid-credentials dialog.
      */
     fun loginAndClose(password: String) {
        if (password.isNotBlank()) {
            if (password == accountManager.getPassword(viewModel.selectedAccount)) {
                // The previous driver is logged out before the flags are rewritten, so the logoff
                // event carries that driver's id.
                val previousLoggedInUser = TNUserManager.getLoggedInUser(this)
                if (previousLoggedInUser != null) {
                    sendBroadcast(Intent(ACTION_DRIVER_LOGGED_OUT))
                    sendLogoutEvent(previousLoggedInUser)
                }
                // selectedAccount must be set here, or the !! throws.
                performAuthenticatorLogin(viewModel.selectedAccount!!)
                val intentResult = Bundle()
                intentResult.putString(AccountManager.KEY_ACCOUNT_NAME, viewModel.selectedAccount?.name)
                intentResult.putString(AccountManager.KEY_ACCOUNT_TYPE, viewModel.selectedAccount?.type)
                // peekAuthToken returns the cached "Full access" token, or null, without prompting
                // the user.
                intentResult.putString(AccountManager.KEY_AUTHTOKEN, accountManager.peekAuthToken(viewModel.selectedAccount, "Full access"))
                setAccountAuthenticatorResult(intentResult)
                // Re-read after performAuthenticatorLogin so this is the newly flagged user, whose
                // external PIN goes into the login broadcast.
                val user = TNUserManager.getLoggedInUser(this)
                val loginIntent = Intent(ACTION_DRIVER_LOGGED_IN)
                loginIntent.putExtra(TN_EXTERNAL_PIN, user!!.externalPin)
                sendBroadcast(loginIntent)
                sendLogonEvent(user)
                showToast(this, getString(R.string.user_logged_in), 2)

                // Check if vehicle are set
                val previousSelectedVehicle = TNUserManager.getSelectedVehicle(this)
                // If a vehicle is already selected, the driver is asked whether to change it. Yes
                // opens screen 5 and keeps the activity open with the authenticator result already
                // set, and the other two callbacks both close.
                if(previousSelectedVehicle != null){
                    showConfirmDialog(this, getString(R.string.vehicle_selected), getString(R.string.vehicle_selected_msg).replace("#vehicle", "$previousSelectedVehicle"),
                        getString(R.string._yes), getString(R.string._no),
                        { showFragment(5) }, {  close(intentResult) }, {  close(intentResult)  })
                } else {
                    close(intentResult)
                }
            } else {
                showMsgDialog(this, resources.getString(R.string.invalid), resources.getString(R.string.invalid_credentials_msg))
            }
        } else {
            showMsgDialog(this, getString(R.string.error), getString(R.string.invalid_password_msg))
        }
    }

    /** close TNLoginActivity and pass the result back to the caller.  */
    private fun close(intentResult: Bundle)
    {
        // Copies the account name, type and token bundle into the result intent.
        val intent = Intent()
        intent.putExtras(intentResult)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    // endregion

    // region Events:

    fun sendLogonEvent(user: User,
                       vehicleId: Long? = TNUserManager.getSelectedVehicle(this)?.id,
                       broadcastVehicleChange: Boolean = true,
                       trigger: String = "user") {
        // The default vehicleId is the selected vehicle's id, evaluated at each call. With
        // broadcastVehicleChange, listeners also get a vehicle-updated action.
        sendEvent(user, "LogonDriver", vehicleId, trigger)
        if (broadcastVehicleChange) {
            val vehicleUpdate = Intent(TN_ACTION)
            vehicleUpdate.putExtra(TN_ACTION_INFO, TN_ACTION_VEHICLE_UPDATED)
            sendBroadcast(vehicleUpdate)
        }
    }

     fun sendLogoutEvent(user: User,
                         vehicleId: Long? = TNUserManager.getSelectedVehicle(this)?.id,
                         broadcastVehicleChange: Boolean = true,
                         trigger: String = "user") {
        // Mirrors sendLogonEvent, with the "LogoffDriver" action.
        sendEvent(user, "LogoffDriver", vehicleId, trigger)
        if (broadcastVehicleChange) {
            val vehicleUpdate = Intent(TN_ACTION)
            vehicleUpdate.putExtra(TN_ACTION_INFO, TN_ACTION_VEHICLE_UPDATED)
            sendBroadcast(vehicleUpdate)
        }
    }

    private fun sendEvent(user: User?, eventType: String, vehicleId: Long? = null, trigger: String) {
        // The message id and the AMQP message-id header below are two separate random UUIDs.
        val messageId = java.util.UUID.randomUUID().toString()
        val message = CommsMessage(messageId)
        val messageBody = JSONObject()
        val gps = AppGps(utils.context)

        // With a null user the body stays "{}", but the message is still sent with full headers.
        if (user != null) {
            try {
                // A JSONException stops filling the remaining fields, and the partial body is
                // still sent. The finally block always releases the GPS helper.
                messageBody.put("GPS", utils.toJsonGps(AppGps.currentGps()))
                messageBody.put("Odo", gps.getOdo())
                messageBody.put(CommsConstants.COMMS_RECORD_TYPE_FIELD, CommsConstants.COMMS_EVENT_TYPE_DRIVER)
                messageBody.put(CommsConstants.COMMS_DRIVER_ID_FIELD, user.id)
                messageBody.put("Action", eventType)
                messageBody.put("TriggeredBy", trigger)
                val cal = Calendar.getInstance()
                val tz = cal.timeZone
                // Records the device's default time zone id alongside the formatted local time.
                messageBody.put("Timezone", tz.id);
                // A logoff triggered by "vehicle" is stamped one second early, e.g. 12:00:05
                // becomes 12:00:04, placing it before an event stamped at the current time.
                val eventDate = if (eventType == "LogoffDriver" && trigger == "vehicle") Date(Date().time - 1000) else Date()
                messageBody.put(CommsConstants.COMMS_EVENT_DATE_TIME_FIELD, utils.getDateTimeFormatter().format(eventDate))
                messageBody.put(CommsConstants.MSG_DEVICE_ID, utils.deviceImei())
            } catch (e: JSONException) {
                Timber.e(e)
            } finally {
                gps.destroy()
            }
        }
        message.body = messageBody.toString().toByteArray()

        val headers: HashMap<String, String> = HashMap();
        headers[CommsConstants.AMQP_MESSAGE_ID] = java.util.UUID.randomUUID().toString()
        headers[CommsConstants.AMQP_APPLICATION_NAME] = utils.applicationName()
        headers[CommsConstants.AMQP_APPLICATION_VERSION] = "1.9.4"
        headers[CommsConstants.AMQP_MESSAGE_TYPE] = "transtech.de"
        headers[CommsConstants.AMQP_MESSAGE_VERSION] = "1.0.0"
        headers[CommsConstants.AMQP_MESSAGE_FORMAT] = CommsConstants.MIME_TYPE_JSON
        // An empty string is sent when there is no vehicle id.
        headers[CommsConstants.AMQP_VEHICLE_ID] = vehicleId?.toString() ?: ""
        message.headers = headers
        // The routing key is the lowercased application name plus ".de", e.g. "Fleet" gives
        // "fleet.de".
        message.routingKey = "${utils.applicationName().lowercase()}.de"
        // If no publisher is available, the message is dropped without error.
        CommonNotify.getPublisher()?.publish(message)
    }

    // endregion

    override fun onBackPressed() {
        // Routes the system back key through backBtn, so it uses the listener showFragment set for
        // the current screen.
        findViewById<ImageButton>(R.id.backBtn).performClick()
    }
}
