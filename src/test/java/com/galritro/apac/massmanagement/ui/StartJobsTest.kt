/*
 * Drives ActivityMain's start-up jobs under Robolectric against the Backend from the stubs
 * package: the settings check that can close the screen, and the vehicle-type sync with its
 * syncing dialog. serve restarts the app's comms under a new device id, then starts the Backend
 * from temporary copies of its data files, then waits until REG and CONFIG have arrived and the
 * settings are stored. Only after that does each test build the activity. Replies come in on other
 * threads, so the assertions poll through waitFor, which idles the main looper between checks.
 * tearDown stops the comms before the Backend, so no comms thread is left consuming messages meant
 * for a later test.
 */
package com.galritro.apac.massmanagement.ui

import android.accounts.Account
import android.accounts.AccountManager
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.login.TN_ACTION
import com.galritro.apac.common.login.TN_ACTION_INFO
import com.galritro.apac.common.login.TN_ACTION_VEHICLE_UPDATED
import com.galritro.apac.common.user.User
import com.galritro.apac.massmanagement.MassApplication
import com.galritro.apac.massmanagement.R
import com.galritro.apac.testutil.awaitSettings
import com.galritro.apac.testutil.endComms
import com.galritro.apac.testutil.freshComms
import com.galritro.apac.testutil.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.backend.Backend
import java.io.File

/** ActivityMain's start jobs against the broker and the back-end stand-in: service check and vehicle-type sync. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    /**
     * The Robolectric application outlives each test, and its comms and stores are process-wide,
     * so the tests reset them through freshComms and endComms.
     */
    private val app = RuntimeEnvironment.getApplication() as MassApplication
    /**
     * This stays null until backendWith runs. A test that stops the Backend and starts another
     * replaces it here, so tearDown stops only the latest one.
     */
    private var backend: Backend? = null
    /**
     * The id is read on every access rather than stored. freshComms gives each test a new device
     * id, so a value taken when the class is constructed would belong to the previous run.
     */
    private val device get() = Utils(app).deviceImei()

    @After fun tearDown() {
        app.endComms()
        backend?.stop()
    }

    /** Starts the stand-in with its data files changed by [config] and [types]. */
    private fun backendWith(config: (JSONObject) -> Unit = {}, types: String? = null) {
        // The stub config file is parsed, passed through [config], and written back. For example,
        // serve(config = { it.getJSONObject("MASS").put("service.enabled", "false") }) changes
        // only that one key.
        val configFile = File.createTempFile("backend-config", ".json").apply { deleteOnExit() }
        configFile.writeText(JSONObject(File("stubs/data/backend-config.json").readText()).also(config).toString())
        // When [types] is null, the stub's own vehicle-types file is served unchanged. Any given
        // string, such as "[]", goes into its own temp file, which is deleted when the JVM exits.
        val typesFile = types?.let { t -> File.createTempFile("vehicle-types", ".json").apply { deleteOnExit(); writeText(t) } }
            ?: File("stubs/data/vehicle-types.json")
        backend = Backend.start(configFile = configFile, typesFile = typesFile)
    }

    /** The stand-in serving, the app's comms started and its CONFIG reply stored. */
    private fun serve(config: (JSONObject) -> Unit = {}, types: String? = null) {
        // freshComms must run before the Backend starts. Otherwise comms threads from earlier
        // tests could store the replies this Backend gives to their queued requests.
        app.freshComms()
        backendWith(config, types)
        // This blocks for up to 60 s. The activity built afterwards therefore sees this Backend's
        // settings.
        app.awaitSettings(backend!!)
    }

    /**
     * Robolectric records every dialog shown in the test, so this filter keeps only the
     * AlertDialogs.
     */
    private fun shownDialogs() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()

    @Test
    fun syncingDialogShowsAndClosesAndTheScreenSaysNoVehicleSelected() {
        val user = User().apply { id = 7; firstName = "Sam"; isLoggedIn = true }
        // The account holds a logged-in user as JSON under user.data.
        AccountManager.get(app).addAccountExplicitly(Account("sam", "com.tnau.auth"), null,
            Bundle().apply { putString("user.data", TNUserManager.getJSONFromUser(user)) })
        serve()
        // The server is slow to answer: the manifest waits in its queue while the dialog shows.
        backend!!.stop()
        // At this point no Backend is running, so the manifest the app sends cannot be answered
        // and the syncing dialog stays up.
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        waitFor(30) { shownDialogs().any { shadowOf(it).message == app.getString(R.string.syncing) } }
        // single() fails if the syncing dialog was shown more than once.
        val syncing = shownDialogs().single { shadowOf(it).message == app.getString(R.string.syncing) }
        assertTrue(syncing.isShowing)
        // The comms are not restarted here, so the manifest that was already queued reaches this
        // new Backend, which serves the default vehicle-types file.
        backendWith()
        waitFor(60) { activity.massViewModel.vehicleTypesList.map { it.vehicleConfigName }.toSet() == setOf("Rigid Truck", "Semi-trailer") }
        waitFor(30) { !syncing.isShowing }
        assertNull(activity.syncingDialog)
        // Exactly one manifest from this device must arrive. Its Types list is empty because
        // freshComms emptied the vehicle-type store before the app started.
        val manifest = backend!!.received("VT-MFT", device).single()
        assertEquals(0, manifest.getJSONArray("Types").length())
        assertEquals(app.getString(R.string.no_vehicle_selected), activity.findViewById<TextView>(R.id.no_vehicle_selected).text)
    }

    @Test
    fun whenTheServerHasNoVehicleTypesTheScreenSaysSo() {
        // With "[]" the server has no vehicle types to offer.
        serve(types = "[]")
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        // The test waits for the manifest first, so the text check below runs after the empty
        // reply rather than before the sync has started.
        waitFor(60) { backend!!.received("VT-MFT", device).isNotEmpty() }
        val text = activity.findViewById<TextView>(R.id.no_vehicle_selected)
        waitFor(30) { text.isShown && text.text == app.getString(R.string.no_vehicle_types) }
        assertTrue(activity.massViewModel.vehicleTypesList.isEmpty())
    }

    @Test
    fun serviceDisabledByTheServerShowsTheNoticeAndFinishesWithoutSyncing() {
        serve(config = { it.getJSONObject("MASS").put("service.enabled", "false") })
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()

        // No wait is needed here, because awaitSettings already stored the disabled flag before
        // setup ran.
        assertTrue(activity.isFinishing)
        // last picks the newest Warning dialog in case more than one was shown.
        val notice = shownDialogs().last { shadowOf(it).title == app.getString(R.string.warning) }
        assertEquals("The MASS service is disabled.", shadowOf(notice).message)
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A condition that is always true still idles the main looper once, which runs the work
        // the click posted.
        waitFor { true }
        assertEquals(ActivityMain::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // A fixed wait gives any stray manifest time to arrive. Polling with waitFor can only
        // prove that something arrived, not that nothing did.
        Thread.sleep(1000)
        assertTrue(backend!!.received("VT-MFT", device).isEmpty())
    }

    @Test
    fun aChangedSettingFromTheServerReachesTheRunningScreen() {
        serve()
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        // Before the new settings arrive, the first Backend's defaults leave fetching from scales
        // off.
        assertFalse(activity.massViewModel.fetchFromScales)
        backend!!.stop()
        // The new Backend serves scales on and the service disabled. These two values are then
        // observed through the running view model and the screen finishing.
        backendWith(config = { it.getJSONObject("MASS").put("mm.mass.scales", "true").put("service.enabled", "false") })
        // A vehicle change makes the app ask for its settings again.
        app.sendBroadcast(Intent(TN_ACTION).putExtra(TN_ACTION_INFO, TN_ACTION_VEHICLE_UPDATED))
        waitFor(60) { activity.massViewModel.fetchFromScales }
        waitFor(30) { activity.isFinishing }
    }
}
