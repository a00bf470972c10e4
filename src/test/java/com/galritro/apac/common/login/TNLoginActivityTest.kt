/*
 * Robolectric tests of the driver login screen against a local sign-in server loaded from two JSON
 * files, whose address reaches the app through a system property. Drivers are AccountManager
 * accounts of one type, with the user stored as JSON in "user.data". Helpers store drivers, open
 * the activity and idle the main looper before each view lookup. The Events helper binds a queue
 * to the comms exchange so tests can read the logon and logoff events the app publishes. The last
 * tests reach the screen from the main activity.
 */
package com.galritro.apac.common.login

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.login.repo.TNUserRepo
import com.galritro.apac.common.login.ui.tnlogin.TNVehicleSelectionFragment
import com.galritro.apac.common.net.CommonNotify
import com.galritro.apac.common.net.CommsThread
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.common.user.User
import com.galritro.apac.common.vehicle.Vehicle
import com.galritro.apac.massmanagement.ui.ActivityMain
import com.galritro.apac.massmanagement.MassApplication
import com.galritro.apac.testutil.await
import com.galritro.apac.testutil.clearStores
import com.galritro.apac.testutil.endComms
import com.galritro.apac.testutil.freshComms
import com.galritro.apac.testutil.waitFor
import com.rabbitmq.client.BuiltinExchangeType
import com.rabbitmq.client.ConnectionFactory
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.signin.SignInServer
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class TNLoginActivityTest {
    private val app = RuntimeEnvironment.getApplication() as MassApplication
    private val am = AccountManager.get(app)
    private lateinit var server: SignInServer

    @Before fun startSignIn() {
        // Each test starts a new server loaded from the same files, then points the app at its
        // url.
        server = SignInServer(File("stubs/data/signin-users.json"), File("stubs/data/signin-vehicles.json"))
        System.setProperty("galritro.nextgen.endpoint", server.url)
        seed()
    }

    private fun seed() {
        // Region from the config store (no SIM here) and the company key the vehicle calls send
        Utils(app).setConfig(environment = "ALL", key = "data8", value = "AU", scope = "COMMON")
        Utils(app).setConfig(key = "company.key", value = "fleet-key-0001", scope = "COMMON")
    }

    @After fun stopSignIn() {
        server.close()
        app.endComms()
    }

    /**
     * Writes a driver the way the tests later read it back: an account of the auth type holding
     * the password, with the user's JSON under "user.data".
     */
    private fun store(name: String, password: String, user: User): Account = Account(name, "com.tnau.auth").also {
        am.addAccountExplicitly(it, password, Bundle().apply { putString("user.data", TNUserManager.getJSONFromUser(user)) })
    }

    /**
     * Builds a local user. login is the last login time in epoch milliseconds, 0 by default, and
     * the ten-driver test uses it to order drivers.
     */
    private fun user(id: Long, first: String, state: String = "NSW", loggedIn: Boolean = false, login: Long = 0) =
        User().apply { this.id = id; firstName = first; lastName = "Driver"; licenceState = state; isLoggedIn = loggedIn; lastLoginTime = Date(login) }

    /** A driver signed in on the server (so it holds a real token) and stored logged in. */
    private fun signedIn(name: String, password: String): Account {
        // The real login call to the server, awaited, gives a User with a token. Marking it logged
        // in before storing makes it the current driver.
        val u = TNUserRepo().loginUser(name, password, "production", "AU").await().responseObject as User
        return store(name, password, u.apply { isLoggedIn = true })
    }

    private fun open(intent: android.content.Intent? = null): TNLoginActivity =
        Robolectric.buildActivity(TNLoginActivity::class.java, intent).setup().get()

    private fun <T : View> Activity.v(id: Int): T {
        // Idles the main looper first, so posted work such as fragment changes and list updates
        // has run before the lookup.
        shadowOf(Looper.getMainLooper()).idle()
        return findViewById(id)
    }

    private fun TNLoginActivity.shown(): Fragment {
        shadowOf(Looper.getMainLooper()).idle()
        // Returns the fragment in the container; !! fails the test if none is shown.
        return supportFragmentManager.findFragmentById(R.id.container)!!
    }

    private fun TNLoginActivity.row(i: Int): View {
        // The driver list fills asynchronously, so this waits until row i exists.
        waitFor { v<LinearLayout>(R.id.recentDriversContainer).childCount > i }
        return v<LinearLayout>(R.id.recentDriversContainer).getChildAt(i)
    }

    private fun Activity.type(id: Int, text: String) = v<CustomInputText>(id).setText(text)

    /** Waits for a message dialog with this text (the loading dialog comes first). */
    private fun awaitMessage(msg: String) = waitFor {
        // Only a showing dialog counts, so a dismissed earlier message with the same text is not
        // taken for the new one.
        ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).message == msg } == true
    }

    private fun confirm() {
        shadowOf(Looper.getMainLooper()).idle()
        // Clicks the latest dialog's positive button; the first idle lets a dialog posted by the
        // previous step appear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle() // the button's listener runs through a Handler
    }

    /**
     * Returns the broadcasts with this action that the app has sent so far, as Robolectric
     * recorded them.
     */
    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }

    /** The DE events this test's CommsThread publishes, read from a queue bound to its exchange. */
    private inner class Events : AutoCloseable {
        /**
         * Opens a connection with the RabbitMQ client's default settings.
         */
        private val conn = ConnectionFactory().newConnection()
        private val ch = conn.createChannel()
        /**
         * queueDeclare() with no arguments makes a server-named, exclusive, auto-delete queue, so
         * each Events gets its own queue, which goes away with the connection.
         */
        private val queue = ch.queueDeclare().queue
        val got = ArrayList<JSONObject>()

        init {
            // Declares the exchange as a durable topic exchange so the bind can succeed before the
            // app has published anything. Only messages routed with massmanagement.de reach the
            // queue.
            ch.exchangeDeclare(CommsThread.EXCHANGE, BuiltinExchangeType.TOPIC, true)
            ch.queueBind(queue, CommsThread.EXCHANGE, "massmanagement.de")
            // Comms restart only after the queue is bound, so no event published from here on is
            // missed. seed then writes the region and company key again, and the wait lasts until
            // the publisher exists.
            app.freshComms()
            seed()
            waitFor(30) { CommonNotify.publisher != null }
        }

        fun await(vararg actions: String): List<JSONObject> {
            waitFor(20) {
                // Drains every waiting message into got, acknowledging each on receipt; break
                // leaves the drain loop once basicGet returns null.
                while (true) got.add(JSONObject(String(ch.basicGet(queue, true)?.body ?: break)))
                // Passes only when all actions received so far equal the expected ones in order,
                // so an extra event fails the wait.
                got.map { it.getString("Action") } == actions.toList()
            }
            // got keeps earlier events, so a test that reuses one Events clears it between awaits.
            return got
        }

        override fun close() = conn.close()
    }

    @Test
    fun driverListShowsStoredDriversWithLicenceStateAndMarksTheLoggedInOne() {
        store("mjones", "haul456", user(102, "Mary", "VIC"))
        store("jsmith", "truck123", user(101, "John", "NSW", loggedIn = true))
        val a = open()
        // Rows are keyed by their displayed name, first name then last, because their order is not
        // asserted.
        val rows = listOf(a.row(0), a.row(1)).associateBy { it.findViewById<TextView>(R.id.driverNameText).text.toString() }
        assertEquals(setOf("Mary Driver", "John Driver"), rows.keys)
        assertEquals("VIC", rows.getValue("Mary Driver").findViewById<TextView>(R.id.driverStateText).text)
        // Only the logged-in driver shows the selected icon and the log-off button. The other
        // driver's icon is INVISIBLE, which keeps its space in the layout.
        assertEquals(View.VISIBLE, rows.getValue("John Driver").findViewById<ImageView>(R.id.selectedIcon).visibility)
        assertEquals(View.VISIBLE, rows.getValue("John Driver").findViewById<View>(R.id.logOffBtn).visibility)
        assertEquals(View.INVISIBLE, rows.getValue("Mary Driver").findViewById<ImageView>(R.id.selectedIcon).visibility)
        assertEquals(View.GONE, a.v<View>(R.id.emptyListText).visibility)
    }

    @Test
    fun newDriverIsSignedInOnlineStoredLoggedInAndReturnedOk() {
        val a = open()
        a.v<View>(R.id.newDriverBtn).performClick()
        a.type(R.id.userNameText, "jsmith")
        a.type(R.id.passwordText, "truck123")
        a.v<View>(R.id.doneBtn).performClick()
        waitFor { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        // Id 101 and state NSW come from the server's user data, not from anything typed.
        val u = TNUserManager.getLoggedInUser(app)!!
        assertEquals(101L, u.id)
        assertEquals("NSW", u.licenceState)
        val account = am.getAccountsByType("com.tnau.auth").single()
        assertEquals("truck123", am.getPassword(account))
        // The user's token is saved as the account's auth token of type "Full access".
        assertEquals(u.auth!!.token, am.peekAuthToken(account, "Full access"))
    }

    @Test
    fun tenStoredDriversDropTheLeastRecentlyLoggedInForTheNewOne() {
        (1..10).forEach { store("d$it", "pw", user(it.toLong(), "D$it", login = if (it == 4) 1000L else 5000L + it)) }
        // Reads a stored driver's last login time back from its JSON. d4 was stored with time 1000
        // and every other driver with 5000 plus its number, so d4 is the least recent.
        fun lastLogin(name: String) = TNUserManager.getUserFromJSON(am.getUserData(Account(name, "com.tnau.auth"), "user.data")).lastLoginTime
        val d5 = lastLogin("d5")
        val a = open()
        a.v<View>(R.id.newDriverBtn).performClick()
        a.type(R.id.userNameText, "mjones")
        a.type(R.id.passwordText, "haul456")
        a.v<View>(R.id.doneBtn).performClick()
        waitFor { a.isFinishing }
        val names = am.getAccountsByType("com.tnau.auth").map { it.name }
        // The count stays at ten because the new driver replaced d4 and no other driver.
        assertEquals(10, names.size)
        assertTrue("mjones" in names)
        assertFalse("d4" in names)
        assertEquals(102L, TNUserManager.getLoggedInUser(app)!!.id)
        // Only the driver logging in gets a new last login time
        assertEquals(d5, lastLogin("d5"))
    }

    @Test
    fun newDriverIsRefusedForBadNamesBlankPasswordWrongCredentialsOrNoNetwork() {
        store("pbrown", "load789", user(103, "Peter"))
        val a = open()
        a.v<View>(R.id.newDriverBtn).performClick()
        fun tryAdd(name: String, password: String, msg: String) {
            a.type(R.id.userNameText, name)
            a.type(R.id.passwordText, password)
            a.v<View>(R.id.doneBtn).performClick()
            awaitMessage(msg)
        }
        // An empty name and a name containing a space both get the invalid-username message.
        tryAdd("", "x", a.getString(R.string.invalid_username_msg))
        tryAdd("j smith", "x", a.getString(R.string.invalid_username_msg))
        tryAdd("pbrown", "load789", a.getString(R.string.user_already_exists_msg))
        // A password of a single space counts as empty.
        tryAdd("jsmith", " ", a.getString(R.string.empty_password_msg))
        // Three wrong passwords count down 2, then 1, then give the lock message. Each number
        // comes from the server's refusal body, since a refusal with no body gives the plain
        // message.
        tryAdd("jsmith", "wrong", a.resources.getQuantityString(R.plurals.invalid_credentials_msg_attempts, 2, 2))
        tryAdd("jsmith", "wrong", a.resources.getQuantityString(R.plurals.invalid_credentials_msg_attempts, 1, 1))
        tryAdd("jsmith", "wrong", a.getString(R.string.invalid_credentials_msg_locked))
        // Locked on the server: the right password is refused too
        tryAdd("jsmith", "truck123", a.getString(R.string.invalid_credentials_msg_locked))
        server.close()
        // A refusal with no body gives the plain message
        val bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(401, -1); it.close() }
            start()
        }
        System.setProperty("galritro.nextgen.endpoint", "http://127.0.0.1:${bare.address.port}/")
        tryAdd("mjones", "haul456", a.getString(R.string.invalid_credentials_msg))
        bare.stop(0)
        System.setProperty("galritro.nextgen.endpoint", server.url)
        // The endpoint now points at the closed server, so the call cannot connect.
        tryAdd("mjones", "haul456", a.getString(R.string.network_error_msg))
        // No refused attempt stored an account, and the screen stays open.
        assertEquals(listOf("pbrown"), am.getAccountsByType("com.tnau.auth").map { it.name })
        assertFalse(a.isFinishing)
    }

    @Test
    fun storedDriverLogsInOnlinePublishesLogonAsksAboutTheVehicleAndReturnsOk() {
        // Events is bound before the login so the LogonDriver event the login publishes is caught.
        val events = Events()
        val account = store("jsmith", "old-pass", user(101, "John"))
        // A vehicle left selected on the stored account, which the login then asks about.
        TNUserManager.setSelectedVehicle(app, Vehicle(501, "Prime Mover 1", "XQG984", "NSW"), account)
        val a = open()
        a.row(0).findViewById<View>(R.id.driverNameText).performClick()
        assertEquals("John Driver", a.shown().requireView().findViewById<TextView>(R.id.driverNameText).text)
        a.type(R.id.passwordText, "truck123")
        // The stored password is "old-pass" but the server accepts truck123, so the login is
        // checked online.
        a.v<View>(R.id.loginBtn).performClick()
        // The still-selected vehicle: "Yes" keeps it and closes
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == a.getString(R.string.vehicle_selected) } == true }
        confirm()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("jsmith", shadowOf(a).resultIntent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME))
        // The password is not handed back in the result.
        assertNull(shadowOf(a).resultIntent.getStringExtra("USER_PASS"))
        // The password the server accepted replaces the stored one.
        assertEquals("truck123", am.getPassword(account))
        assertEquals(101L, TNUserManager.getLoggedInUser(app)!!.id)
        // The logged-in broadcast carries the driver's external pin as the server's data gives it.
        assertEquals("4411", broadcasts(ACTION_DRIVER_LOGGED_IN).single().getStringExtra(TN_EXTERNAL_PIN))
        val logon = events.await("LogonDriver").single()
        assertEquals(101L, logon.getLong("DriverId"))
        events.close()
    }

    @Test
    fun storedDriverLoginRefusesBlankAndWrongPasswordsAndChecksTheStoredOneOffline() {
        val account = store("jsmith", "truck123", user(101, "John"))
        val a = open()
        a.row(0).findViewById<View>(R.id.driverNameText).performClick()
        fun login(password: String) {
            a.type(R.id.passwordText, password)
            a.v<View>(R.id.loginBtn).performClick()
        }
        login(" ")
        awaitMessage(a.getString(R.string.empty_password_msg))
        // Online, a wrong password gets the server's count of attempts left.
        login("nope")
        awaitMessage(a.resources.getQuantityString(R.plurals.invalid_credentials_msg_attempts, 2, 2))
        server.close()
        login("nope")
        // With the server closed, a password that differs from the stored one only shows the
        // offline toast and logs no one in.
        waitFor { ShadowToast.getTextOfLatestToast() == a.getString(R.string.offline) }
        assertNull(TNUserManager.getLoggedInUser(app))
        // The stored password then logs the driver in offline.
        login("truck123")
        waitFor { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals("jsmith", am.getAccountsByType("com.tnau.auth").single { TNUserManager.getUserFromJSON(am.getUserData(it, "user.data")).isLoggedIn }.name)
        // There is still the same single account, so the offline login neither added nor replaced
        // one.
        assertEquals(account, am.getAccountsByType("com.tnau.auth").single())
    }

    @Test
    fun changedPasswordIsSentToTheServerAndStored() {
        val account = signedIn("mjones", "haul456")
        val a = open()
        a.row(0).findViewById<View>(R.id.changePwdBtn).performClick()
        a.type(R.id.oldPasswordText, "haul456")
        a.type(R.id.newPasswordText, "newhaul")
        a.type(R.id.confirmNewPasswordText, "newhaul")
        a.v<View>(R.id.confirmBtn).performClick()
        // The stored password changes asynchronously; the next line shows that the server took the
        // new password as well.
        waitFor { am.getPassword(account) == "newhaul" }
        assertEquals(102L, (TNUserRepo().loginUser("mjones", "newhaul", "production", "AU").await().responseObject as User).id)
    }

    @Test
    fun changePasswordChecksOldNewAndConfirmBeforeSending() {
        val account = signedIn("mjones", "haul456")
        val a = open()
        a.row(0).findViewById<View>(R.id.changePwdBtn).performClick()
        fun change(old: String, new: String, confirm: String, msg: Int) {
            a.type(R.id.oldPasswordText, old)
            a.type(R.id.newPasswordText, new)
            a.type(R.id.confirmNewPasswordText, confirm)
            a.v<View>(R.id.confirmBtn).performClick()
            awaitMessage(a.getString(msg))
        }
        // Checks run against the stored password "haul456": blank old, wrong old, a
        // three-character new one, then a mismatched confirmation, each with its own message.
        change("", "abcd", "abcd", R.string.blank_password_msg)
        change("haul", "abcd", "abcd", R.string.incorrect_password_msg)
        change("haul456", "abc", "abc", R.string.invalid_length_new_password)
        change("haul456", "abcd", "abce", R.string.unmatched_password_msg)
        // None of the refused changes touched the stored password.
        assertEquals("haul456", am.getPassword(account))
    }

    @Test
    fun logOffPublishesLogoffAndRemoveDeletesTheStoredDriver() {
        // Events is bound before the log-off so its LogoffDriver event is caught.
        val events = Events()
        signedIn("jsmith", "truck123")
        store("pbrown", "load789", user(103, "Peter"))
        val a = open()
        val rows = listOf(a.row(0), a.row(1)).associateBy { it.findViewById<TextView>(R.id.driverNameText).text.toString() }
        // "John Smith" is the name the server returned at sign-in, unlike the locally built "Peter
        // Driver".
        rows.getValue("John Smith").findViewById<View>(R.id.logOffBtn).performClick()
        confirm()
        assertNull(TNUserManager.getLoggedInUser(app))
        // Logging off broadcasts the logged-out action with the same external pin as the login.
        assertEquals("4411", broadcasts(ACTION_DRIVER_LOGGED_OUT).single().getStringExtra(TN_EXTERNAL_PIN))
        assertEquals(101L, events.await("LogoffDriver").single().getLong("DriverId"))
        events.close()

        rows.getValue("Peter Driver").findViewById<View>(R.id.deleteBtn).performClick()
        confirm()
        // Deleting removes both the row and the account, leaving only jsmith.
        waitFor { a.v<LinearLayout>(R.id.recentDriversContainer).childCount == 1 }
        assertEquals(listOf("jsmith"), am.getAccountsByType("com.tnau.auth").map { it.name })
    }

    @Test
    fun vehicleIsLookedUpChosenWithConfirmAnnouncedAndDeselected() {
        signedIn("jsmith", "truck123")
        val events = Events()
        val a = open()
        a.v<View>(R.id.vehicleBtn).performClick()
        val fragment = a.shown() as TNVehicleSelectionFragment
        // The fragment reads its company key and region in the background first
        waitFor { TNVehicleSelectionFragment::class.java.getDeclaredField("apiKey").apply { isAccessible = true }.get(fragment) != null }
        val rego = a.v<CustomInputText>(R.id.regoTxt)
        rego.autoCompleteInputView.setText("xqg")
        // Typing "xqg" yields two suggestions from the server's vehicles.
        waitFor { fragment.adapter.count == 2 }
        // Picking the first suggestion puts its display text in the field
        rego.setText(fragment.adapter.filter.convertResultToString(fragment.adapter.getItem(0)).toString())
        a.v<View>(R.id.confirmBtn).performClick()
        confirm()
        assertEquals(501L, TNUserManager.getSelectedVehicle(app)!!.id)
        // A general action broadcast announces that the vehicle was updated.
        assertTrue(broadcasts(TN_ACTION).any { it.getStringExtra(TN_ACTION_INFO) == TN_ACTION_VEHICLE_UPDATED })
        // A vehicle change is published as a log-off followed by a log-on, both with TriggeredBy
        // set to vehicle.
        events.await("LogoffDriver", "LogonDriver").forEach { assertEquals("vehicle", it.getString("TriggeredBy")) }
        // Cleared so that the next await sees only the events from the deselection.
        events.got.clear()

        a.v<View>(R.id.vehicleBtn).performClick()
        // Deselecting, once confirmed, clears the selected vehicle and publishes the same log-off
        // and log-on pair.
        a.v<View>(R.id.deselectVehicleBtn).performClick()
        confirm()
        assertNull(TNUserManager.getSelectedVehicle(app))
        events.await("LogoffDriver", "LogonDriver")
        events.close()
    }

    @Test
    fun vehicleSearchWithoutACompanyKeyLooksNothingUpAndAQuickCloseIsSafe() {
        store("jsmith", "truck123", user(101, "John", loggedIn = true))
        // After clearStores only the region row is written back, leaving no company key.
        app.clearStores()
        Utils(app).setConfig(environment = "ALL", key = "data8", value = "AU", scope = "COMMON")
        val controller = Robolectric.buildActivity(TNLoginActivity::class.java,
            android.content.Intent(app, TNLoginActivity::class.java).putExtra("login.direct.vehicle.selection", true)).setup()
        val fragment = controller.get().shown() as TNVehicleSelectionFragment
        controller.get().v<CustomInputText>(R.id.regoTxt).autoCompleteInputView.setText("xqg")
        // Without a company key, typing looks nothing up and the adapter stays empty.
        assertEquals(0, fragment.adapter.count)
        // Closed before the screen's delayed keyboard hiding runs
        controller.pause().stop().destroy()
        // Idling 300 ms lets the delayed work run after destroy; the test passes if nothing
        // throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    @Test
    fun vehicleButtonNeedsALoggedInDriver() {
        val a = open()
        a.v<View>(R.id.vehicleBtn).performClick()
        // No driver is logged in, so the vehicle button only shows a message.
        awaitMessage(a.getString(R.string.vehicle_login_msg))
    }

    @Test
    fun appMenuOpensVehicleSelectionDirectlyAndClosesAfterTheChoice() {
        signedIn("jsmith", "truck123")
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        main.findViewById<View>(com.galritro.apac.massmanagement.R.id.header_menu_btn).performClick()
        val menu = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 of the main menu starts the login activity for a result, and that intent is then
        // used to open the screen.
        shadowOf(menu).clickOnItem(1)
        val a = open(shadowOf(main).nextStartedActivityForResult.intent)
        val fragment = a.shown() as TNVehicleSelectionFragment
        // The intent opened the screen in direct vehicle-selection mode.
        assertTrue(a.directVehicleSelection)
        waitFor { TNVehicleSelectionFragment::class.java.getDeclaredField("apiKey").apply { isAccessible = true }.get(fragment) != null }
        a.v<CustomInputText>(R.id.regoTxt).autoCompleteInputView.setText("tipper")
        waitFor { fragment.adapter.count == 1 }
        // The text follows Vehicle.toString's "name [registration]" form, which matches how the
        // suggestion is shown.
        a.v<CustomInputText>(R.id.regoTxt).setText("Rigid Tipper [BT22AA]")
        a.v<View>(R.id.confirmBtn).performClick()
        confirm()
        // In direct mode the screen finishes once the vehicle is confirmed.
        assertTrue(a.isFinishing)
        assertEquals(503L, TNUserManager.getSelectedVehicle(app)!!.id)
    }

    @Test
    fun mainScreenLoginPromptLeadsToANewDriverAndBackLoggedIn() {
        val controller: ActivityController<ActivityMain> = Robolectric.buildActivity(ActivityMain::class.java).setup()
        val main = controller.get()
        // With no driver logged in, the main screen opens with this prompt.
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.login_required), shadowOf(prompt).title)
        // Confirming the prompt starts the login activity for a result.
        confirm()
        val started = shadowOf(main).nextStartedActivityForResult
        val a = open(started.intent)
        a.v<View>(R.id.newDriverBtn).performClick()
        a.type(R.id.userNameText, "pbrown")
        a.type(R.id.passwordText, "load789")
        a.v<View>(R.id.doneBtn).performClick()
        waitFor { a.isFinishing }
        controller.pause()
        // The login result is delivered while the main activity is paused; on resume it sees
        // driver 103 logged in.
        shadowOf(main).receiveResult(started.intent, shadowOf(a).resultCode, shadowOf(a).resultIntent)
        controller.resume()
        assertEquals(103L, TNUserManager.getLoggedInUser(main)!!.id)
        // No login prompt is left showing once the driver is logged in.
        assertFalse(ShadowDialog.getShownDialogs().any { it.isShowing && shadowOf(it as AlertDialog).title == main.getString(R.string.login_required) })
    }
}
