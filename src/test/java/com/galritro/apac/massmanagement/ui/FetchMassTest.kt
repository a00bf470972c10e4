/*
 * Drives the fetch-mass flow on ActivityMain, with IvuUnit standing in for the unit that answers
 * the service the screen starts. openScreen stores the scales and manual-entry config, adds a
 * logged-in driver account, inserts a three-group vehicle type and selects it. fetch taps the
 * button, confirms the overwrite dialog when it is expected, and passes the next started service
 * to ivu.handle. How the unit answers depends on the fields the test set on ivu: channels, enabled
 * and steerAxle. Tests then wait for fetchingMassDialog to close before reading each group's
 * EditText, the view-model values and the latest dialog's message.
 */
package com.galritro.apac.massmanagement.ui

import android.accounts.Account
import android.accounts.AccountManager
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import androidx.constraintlayout.widget.Group
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.user.User
import com.galritro.apac.massmanagement.MassApplication
import com.galritro.apac.massmanagement.R
import com.galritro.apac.massmanagement.responsemodel.VehicleTypeBody
import com.galritro.apac.testutil.waitFor
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.ivu.IvuUnit
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FetchMassTest {
    private val app = RuntimeEnvironment.getApplication() as MassApplication
    /**
     * One unit per test instance. Tests change its channels, enabled and steerAxle fields before
     * fetching, and those fields shape the answer.
     */
    private val ivu = IvuUnit(app)

    /** The scales setting (and manual entry) as the CONFIG reply stores them, a logged-in driver,
     * a three-group vehicle type; then the screen with that vehicle chosen. */
    private fun openScreen(manualEntry: Boolean = true): ActivityMain {
        Utils(app).setConfig(key = "mm.mass.scales", value = "true", scope = "MASS")
        // With manualEntry false, the fetched values later appear in inputs that cannot be edited.
        Utils(app).setConfig(key = "mm.mass.manual", value = manualEntry.toString(), scope = "MASS")
        // The logged-in user is stored as user.data JSON on an account added through
        // AccountManager.
        AccountManager.get(app).addAccountExplicitly(Account("driver", "com.tnau.auth"), null, Bundle().apply {
            putString("user.data", TNUserManager.getJSONFromUser(User().apply { id = 5; isLoggedIn = true }))
        })
        // The three axleLayouts g1, g2 and g3 become the three axle groups that the tests fill, in
        // that order.
        val type = Gson().fromJson(
            """{"id":7,"version":1,"name":"Semi","massConfigId":3,"massConfigVersion":1,"massConfigName":"GML",
               "axleCounts":[{"id":2,"count":6}],
               "axles":[{"id":2,"maxLength":19.0,"allowedSchemes":["GML"],"maxWeights":{"GML":42500},
                 "axleLayouts":[{"id":"g1","width":2,"label":"Steer","type":"steer_wheel","maxWeights":{"GML":6000}},
                                {"id":"g2","width":3,"label":"Drive","type":"wheels","maxWeights":{"GML":16500}},
                                {"id":"g3","width":4,"label":"Trailer","type":"wheels","maxWeights":{"GML":20000}}]}],
               "vehicleLayouts":[{"width":4,"type":"cab"},{"width":10,"type":"trailer"}]}""",
            VehicleTypeBody::class.java).toEntity()
        // Room refuses the main thread, as the app's sync does its writes off it.
        Thread { app.applicationComponent.massRepo.insertVehicleType(type) }.apply { start(); join() }
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        // 7 is the id of the type inserted just above.
        activity.massViewModel.setSelectedVehicle("ABC123", "NSW", 7, 3, 2, "GML")
        // The groups and their input views appear after the selection rather than within the call,
        // so the test waits until all three exist.
        waitFor(30) { activity.massViewModel.axleGroupsList.size == 3 && activity.massViewModel.axleGroupsList.all { it.weightInputView != null } }
        // The fetch button is shown here because the scales config was set to true.
        assertEquals(View.VISIBLE, activity.findViewById<Group>(R.id.btn_fetch_mass_group).visibility)
        return activity
    }

    private fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun click(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        // Idling the main looper runs the work the click posted before the caller asserts
        // anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps fetch (confirming the overwrite when asked) and has the unit answer the request. */
    private fun fetch(activity: ActivityMain, confirm: Boolean = true) {
        activity.findViewById<ImageButton>(R.id.btn_fetch_mass).performClick()
        if (confirm) {
            assertEquals(activity.getString(R.string.fetch_mass_message), shadowOf(latestDialog()).message)
            click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        }
        // A fetch has started once the progress dialog is up; `!!` relies on the activity having
        // created it.
        assertTrue(activity.fetchingMassDialog!!.isShowing)
        // nextStartedService takes the intent the screen started, and handle must accept it for
        // the unit to answer.
        assertTrue(ivu.handle(shadowOf(app).nextStartedService))
    }

    /**
     * Reads each group's text in the order of axleGroupsList.
     */
    private fun groupTexts(activity: ActivityMain) = activity.massViewModel.axleGroupsList.map {
        it.weightInputView!!.findViewById<EditText>(R.id.weight_input_txt).text.toString()
    }

    @Test
    fun fetchFillsEachAxleGroupFromTheScalesInKilograms() {
        val activity = openScreen()
        // The channel labels match the group labels, and the masses are in kilograms.
        ivu.channels = listOf("Steer" to 5900f, "Drive" to 16000f, "Trailer" to 19500f)
        fetch(activity)
        waitFor { !activity.fetchingMassDialog!!.isShowing }

        // Values show as doubles ("5900.0"), and the unit switches to Kilograms.
        assertEquals(listOf("5900.0", "16000.0", "19500.0"), groupTexts(activity))
        assertEquals(listOf(5900.0, 16000.0, 19500.0), activity.massViewModel.axleGroupsList.map { it.weightInput })
        assertEquals("Kilograms", activity.massViewModel.selectedUnit.value?.name)
        // Unchanged values need no confirm before the next fetch.
        fetch(activity, confirm = false)
    }

    @Test
    fun steerAxleCTakesTheFirstChannelAndFetchedValuesAreReadOnlyWithoutManualEntry() {
        // Manual entry is off, so the filled inputs must end up disabled.
        val activity = openScreen(manualEntry = false)
        ivu.channels = listOf("Prime mover" to 22000f, "Drive" to 16000f, "Trailer" to 19500f)
        ivu.steerAxle = "C"
        fetch(activity)
        waitFor { !activity.fetchingMassDialog!!.isShowing }

        // With steerAxle C, the first channel's 22000 is not written into the steer group, which
        // stays "0"; Drive and Trailer still receive their channels.
        assertEquals(listOf("0", "16000.0", "19500.0"), groupTexts(activity))
        assertTrue(activity.massViewModel.axleGroupsList.none { it.weightInputView!!.findViewById<EditText>(R.id.weight_input_txt).isEnabled })
    }

    @Test
    fun singleModeFillsTheTotalFromTheCombinedMass() {
        val activity = openScreen()
        // Switches to single-quantity mode before fetching.
        activity.findViewById<View>(R.id.axle_group_toggle).performClick()
        assertTrue(activity.massViewModel.singleQtyMode)
        ivu.channels = listOf("Steer" to 5900f, "Drive" to 16000f, "Trailer" to 19500f)
        fetch(activity)
        waitFor { !activity.fetchingMassDialog!!.isShowing }

        // The total is the sum of the channels: 5900 + 16000 + 19500 = 41400.
        assertEquals(41400.0, activity.massViewModel.totalQtyWeightInput, 0.001)
        assertEquals("Kilograms", activity.massViewModel.selectedUnit.value?.name)
        assertEquals("41400.0", activity.findViewById<View>(R.id.weight_group_total).findViewById<EditText>(R.id.weight_input_txt).text.toString())
        // The total still matches the reading: no confirm before the next fetch.
        fetch(activity, confirm = false)
    }

    @Test
    fun disabledScalesAndAChannelCountOtherThanTheGroupsAreReported() {
        val activity = openScreen()
        // With the scales reported as disabled, only the scale error is expected.
        ivu.enabled = false
        fetch(activity)
        waitFor { !activity.fetchingMassDialog!!.isShowing }
        assertEquals(activity.getString(R.string.obm_scale_error_message), shadowOf(latestDialog()).message)

        ivu.enabled = true
        // Two channels for three groups: the first two groups are filled in order, the third is
        // left at "0", and a mismatch is reported.
        ivu.channels = listOf("Steer" to 5900f, "Drive" to 35500f)
        fetch(activity)
        waitFor { !activity.fetchingMassDialog!!.isShowing }
        assertEquals(activity.getString(R.string.axle_mismatch_error_message), shadowOf(latestDialog()).message)
        assertEquals(listOf("5900.0", "35500.0", "0"), groupTexts(activity))
    }

    @Test
    fun anAnswerWithNoReadingsZeroesTheGroupsAndIsReportedAtOnce() {
        val activity = openScreen()
        // Here the test answers by broadcast instead of through ivu.handle, with a body that
        // carries no channel readings.
        activity.findViewById<ImageButton>(R.id.btn_fetch_mass).performClick()
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        // The started service is only taken off the queue; the broadcast below is the answer.
        assertNotNull(shadowOf(app).nextStartedService)
        app.sendBroadcast(Intent("ivu.OBM").putExtra(IvuUnit.RESPONSE_EXTRA, """{"Enabled":true}"""))
        waitFor { !activity.fetchingMassDialog!!.isShowing }
        assertEquals(activity.getString(R.string.fetch_mass_from_scale_fail_message), shadowOf(latestDialog()).message)
        // All three groups are zeroed, not left as they were.
        assertEquals(listOf("0", "0", "0"), groupTexts(activity))
    }

    /** Taps fetch and lets 15 s pass with no answer from the unit: the error dialog is up. */
    private fun fetchWithNoAnswer(activity: ActivityMain): AlertDialog {
        activity.findViewById<ImageButton>(R.id.btn_fetch_mass).performClick()
        // Confirms the overwrite dialog only when the fetch did not start straight away, which is
        // what happens after an earlier fetch.
        if (activity.fetchingMassDialog?.isShowing != true) click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        assertNotNull(shadowOf(app).nextStartedService)
        // Nothing answers, so advancing the main looper by 15 s lets the fetch time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertFalse(activity.fetchingMassDialog!!.isShowing)
        val error = latestDialog()
        assertEquals(activity.getString(R.string.fetch_mass_from_scale_fail_message), shadowOf(error).message)
        // In every case the positive button offers a retry.
        assertEquals(activity.getString(R.string.retry), error.getButton(DialogInterface.BUTTON_POSITIVE).text)
        return error
    }

    @Test
    fun noAnswerAfterAnEarlierFetchOffersRetryAndManualEntry() {
        val activity = openScreen()
        ivu.channels = listOf("Steer" to 5900f, "Drive" to 16000f, "Trailer" to 19500f)
        fetch(activity)
        waitFor { !activity.fetchingMassDialog!!.isShowing }

        val error = fetchWithNoAnswer(activity)
        // With manual entry on, the negative button reads OK.
        assertEquals(activity.getString(R.string.ok), error.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        // A retry starts a new fetch; this time the unit answers, and the groups are filled again.
        click(error, DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.fetchingMassDialog!!.isShowing)
        assertTrue(ivu.handle(shadowOf(app).nextStartedService))
        waitFor { !activity.fetchingMassDialog!!.isShowing }
        assertEquals(listOf("5900.0", "16000.0", "19500.0"), groupTexts(activity))
    }

    @Test
    fun noAnswerWithoutManualEntryOnlyLetsTheDriverRetryOrExit() {
        val activity = openScreen(manualEntry = false)
        val error = fetchWithNoAnswer(activity)
        // With manual entry off, the negative button reads Exit, and tapping it finishes the
        // activity.
        assertEquals(activity.getString(R.string.exit), error.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        click(error, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
    }
}
