/*
 * Exercises the main mass screen of ActivityMain: the vehicle choice dialog, drawing the layout,
 * entering masses and checking them against scheme limits, the scheme limits table, trailer IDs
 * and header navigation. start adds a logged-in driver and, unless asked to keep it, clears the
 * persisted vehicle. It then stores the state list, feeds vehicleConfig to
 * massRepo.updateVehicleTypes as a CommsMessage body, and builds the activity once both types
 * reach the view model. chooseVehicle and enterMass tap through dialogs and inputs the way a
 * driver does. Views are found by id, and their backgrounds are compared against drawable resource
 * ids through Robolectric shadows.
 */
package com.galritro.apac.massmanagement.ui

import android.accounts.Account
import android.accounts.AccountManager
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.login.TNLoginActivity
import com.galritro.apac.common.ui.DropDownItem
import com.galritro.apac.massmanagement.models.AxleGroup
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.robolectric.Shadows.shadowOf
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.net.CommsMessage
import com.galritro.apac.common.ui.CustomInputDropDown
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.common.user.User
import com.galritro.apac.massmanagement.MassApplication
import com.galritro.apac.massmanagement.R
import com.galritro.apac.testutil.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication() as MassApplication

    /** A semi (cab + trailer, steer / hitch / drive / tri groups) and a body truck with no drawing (one group, a hitch, a gap). */
    private val vehicleConfig = """{"Types":[
      {"Command":"ADD","Type":{"id":11,"version":1,"name":"Semi","massConfigId":3,"massConfigVersion":1,"massConfigName":"GML",
        "axleCounts":[{"id":5,"count":6}],
        "axles":[{"id":5,"maxLength":19.0,"allowedSchemes":["GML","HML"],"maxWeights":{"GML":42500,"HML":45500},
          "axleLayouts":[{"id":"g1","width":2,"label":"Steer","type":"steer_wheel","maxWeights":{"GML":6000,"HML":6000}},
                         {"id":"h1","width":-1,"label":"","type":"hitch_a","maxWeights":{}},
                         {"id":"g2","width":3,"label":"Drive","type":"tandem","maxWeights":{"GML":16500,"HML":17000}},
                         {"id":"g3","width":4,"label":"Tri","type":"tri","maxWeights":{"GML":20000,"HML":22500}}]}],
        "vehicleLayouts":[{"width":6,"type":"cab"},{"width":10,"type":"trailer"}]}},
      {"Command":"ADD","Type":{"id":12,"version":1,"name":"Body Truck","massConfigId":-1,"massConfigVersion":-1,"massConfigName":"",
        "axleCounts":[{"id":8,"count":2}],
        "axles":[{"id":8,"maxLength":12.0,"allowedSchemes":["GML"],"maxWeights":{"GML":15000},
          "axleLayouts":[{"id":"b1","width":1,"label":"Front","type":"single","maxWeights":{"GML":6000}},
                         {"id":"h2","width":-1,"label":"","type":"hitch_b","maxWeights":{}},{"id":"x","width":0,"label":"","type":"","maxWeights":{}}]}],
        "vehicleLayouts":[]}}]}"""

    /** The app as a logged-in driver starts it, with vehicle types synced the way the sync job stores them. */
    private fun start(keepPersisted: Boolean = false): ActivityController<ActivityMain> {
        val user = User().apply { id = 42; firstName = "Dee"; isLoggedIn = true }
        AccountManager.get(app).addAccountExplicitly(Account("dee", "com.tnau.auth"), null,
            Bundle().apply { putString("user.data", TNUserManager.getJSONFromUser(user)) })
        // Removing persisted.vehicle in MASS scope for the current environment stops a vehicle
        // saved by an earlier start from being restored. The second start in the first test keeps
        // it on purpose.
        if (!keepPersisted) CommonDatabase.get(app).configDao().delete(Utils(app).environment(), "MASS", "persisted.vehicle")
        // NSW comes first in the list, and the vehicle dialog selects it by default.
        Utils(app).setConfig(key = "states", value = """["NSW","VIC","QLD"]""", scope = "COMMON")
        // The body bytes are the vehicleConfig JSON; both entries are ADD commands, so two types
        // end up in the store.
        app.applicationComponent.massRepo.updateVehicleTypes(CommsMessage("vt").apply { body = vehicleConfig.toByteArray() })
        val controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        // The activity loads the types after setup, so the test waits until both are in the list.
        waitFor(20) { controller.get().massViewModel.vehicleTypesList.size == 2 }
        return controller
    }

    /**
     * Takes the latest dialog of any kind and casts it, so it fails if that dialog is not an
     * AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun <T : View> ActivityMain.v(id: Int) = findViewById<T>(id)

    private fun chooseVehicle(a: ActivityMain, type: String, scheme: String, rego: String = "ABC123") {
        a.v<View>(R.id.btn_vehicle).performClick()
        val d = dialog()
        d.findViewById<CustomInputDropDown>(R.id.vehicle_type_spinner).setSelectedValue(type)
        // The dialog fills in the axle count from the type's axleCounts: 2 for Body Truck, 6 for
        // Semi.
        val axles = if (type == "Body Truck") "2" else "6"
        // The axle and scheme spinners are filled only after the type changes, so the test waits
        // for both before it sets the scheme.
        waitFor { d.findViewById<CustomInputDropDown>(R.id.axle_type_spinner).getSelectedValue() == axles &&
            d.findViewById<CustomInputDropDown>(R.id.schemes_spinner).getSelectedValue() != null }
        // waitFor with a condition that is always true, used as a settle step before the scheme is
        // set.
        waitFor { true }
        d.findViewById<CustomInputDropDown>(R.id.schemes_spinner).setSelectedValue(scheme)
        d.findViewById<CustomInputDropDown>(R.id.vehicle_state_spinner).setSelectedValue("VIC")
        d.findViewById<CustomInputText>(R.id.rego_input).inputView.setText(rego)
        // Confirms only once the scheme spinner reports the chosen scheme.
        waitFor { d.findViewById<CustomInputDropDown>(R.id.schemes_spinner).getSelectedValue() == scheme }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun TextView.str() = text.toString()
    private fun ViewGroup.children() = (0 until childCount).map { getChildAt(it) }
    /**
     * createdFromResId gives the drawable resource a background was made from, which lets the test
     * compare it with R.drawable ids.
     */
    private fun bgRes(v: View) = shadowOf(v.background).createdFromResId

    /** Taps the group's drawing, types the mass into its input and confirms, as a driver does. */
    private fun enterMass(group: View, input: WeightGroupEditText, mass: String) {
        group.performClick()
        input.findViewById<EditText>(R.id.weight_input_txt).setText(mass)
        input.findViewById<View>(R.id.confirm_btn).performClick()
        waitFor { true }
    }

    /**
     * Maps each row's first cell text to its second. With associate, a repeated key keeps the last
     * row, and the blank spacer row becomes "" to "".
     */
    private fun tableOf(d: AlertDialog): Map<String, String> =
        (d.findViewById<TableLayout>(R.id.mass_history_data_table)).children().associate {
            val row = it as TableRow
            (row.getChildAt(0) as TextView).str() to (row.getChildAt(1) as TextView).str()
        }

    @Test
    fun choosingTheVehicleDrawsItsLayoutAndIsRestoredOnTheNextStartAfterSyncing() {
        val controller = start()
        val a = controller.get()
        a.v<View>(R.id.btn_vehicle).performClick()
        val d = dialog()
        assertEquals("NSW", d.findViewById<CustomInputDropDown>(R.id.vehicle_state_spinner).getSelectedValue())
        // The Semi is listed as its name followed by massConfigName in brackets. Body Truck has an
        // empty massConfigName, so it is listed by its name alone.
        d.findViewById<CustomInputDropDown>(R.id.vehicle_type_spinner).setSelectedValue("Semi [GML]")
        waitFor { d.findViewById<CustomInputDropDown>(R.id.schemes_spinner).getSelectedValue() != null }
        // The axle count of 6 comes from the Semi's axleCounts.
        assertEquals("6", d.findViewById<CustomInputDropDown>(R.id.axle_type_spinner).getSelectedValue())
        // An empty registration is refused: the input turns red and the dialog stays.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { true }
        assertTrue(d.isShowing)
        // The empty registration input gets the red outline background.
        assertEquals(R.drawable.custom_red_box_outline_shape, bgRes(d.findViewById(R.id.rego_input)))
        assertNull(a.massViewModel.selectedVehicle.value)
        d.dismiss()

        chooseVehicle(a, "Semi [GML]", "HML")
        // "6 Axle Semi" is the axle count followed by the name. The Semi has four axleLayouts, and
        // its hitch_a entry is not a group, which leaves three.
        waitFor { a.v<TextView>(R.id.txt_selected_vehicle_type).str() == "6 Axle Semi" && a.massViewModel.axleGroupsList.size == 3 }
        // The registration button shows the registration, then " - ", then the state.
        assertEquals("ABC123 - VIC", a.v<Button>(R.id.rego_btn).str())
        assertEquals("HML", a.v<Button>(R.id.scheme_btn).str())
        val trailers = a.v<ViewGroup>(R.id.trailer_layout).children()
        // Two images for the cab and trailer vehicleLayouts, plus one button, which is the trailer
        // ID button tested below.
        assertEquals(2, trailers.count { it is ImageView })
        assertEquals(1, trailers.count { it is Button })
        val axles = a.v<ViewGroup>(R.id.axle_layout).children()
        // The hitch layout is drawn as a view tagged "hitch", not as an input group.
        assertEquals(1, axles.count { it.getTag(R.id.axle_group_type) == "hitch" })
        assertEquals(listOf("Steer", "Drive", "Tri"), axles.filterIsInstance<WeightGroupEditText>()
            .map { it.findViewById<TextView>(R.id.title_txt).str() })
        // The note stays hidden while the type has vehicleLayouts to draw.
        assertEquals(View.GONE, a.v<View>(R.id.no_visualisation).visibility)

        // A type with no drawing shows its groups under the "no visualisation" note.
        chooseVehicle(a, "Body Truck", "GML", "XYZ9")
        // Only layout b1 becomes a group; neither the hitch_b entry nor the entry with an empty
        // type does.
        waitFor { a.v<TextView>(R.id.txt_selected_vehicle_type).str() == "2 Axle Body Truck" && a.massViewModel.axleGroupsList.size == 1 }
        assertEquals(View.VISIBLE, a.v<View>(R.id.no_visualisation).visibility)
        assertTrue(a.v<ViewGroup>(R.id.trailer_layout).children().isEmpty())

        // The vehicle is kept when a declaration is sent, and comes back on the next start once synced.
        enterMass(a.massViewModel.axleGroupsList[0].axleGroupView!!, a.massViewModel.axleGroupsList[0].weightInputView!!, "3")
        a.v<View>(R.id.btn_send).performClick()
        // Two dialogs come up in turn, and each is confirmed with its positive button.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { true }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Sending stores the vehicle under persisted.vehicle in MASS scope.
        waitFor { Utils(app).getString("MASS", "persisted.vehicle") != null }
        // A layout build still queued when the screen closes finds no view and does nothing.
        (a.supportFragmentManager.findFragmentById(R.id.main_frame) as FragmentMassManagement).createVehLayout()
        controller.pause().stop().destroy()
        // Idling after destroy runs any work still queued against the destroyed screen.
        shadowOf(Looper.getMainLooper()).idle()

        // start() delivers the vehicle-config answer first, which ends the sync the new screen waits for.
        val b = start(keepPersisted = true).get()
        // The restored Body Truck and its registration come back only after start() has fed in the
        // vehicle types.
        waitFor(20) { b.v<TextView>(R.id.txt_selected_vehicle_type).str() == "2 Axle Body Truck" }
        assertEquals("XYZ9 - VIC", b.v<Button>(R.id.rego_btn).str())

        // With no axle count for the chosen axle type the label names the new type alone.
        b.massViewModel.setSelectedVehicle("XYZ9", "VIC", 11, 3, 0, "GML")
        waitFor { b.massViewModel.selectedVehicle.value?.vehicleConfigId == 11 }
        // The label now shows only the name of type 11.
        assertEquals("Semi", b.v<TextView>(R.id.txt_selected_vehicle_type).str())
    }

    @Test
    fun invalidVehicleTypeIdKeepsTheDialogAndSetsNoVehicle() {
        val a = start().get()
        a.v<View>(R.id.btn_vehicle).performClick()
        val d = dialog()
        d.findViewById<CustomInputText>(R.id.rego_input).inputView.setText("ABC123")
        // The only item now has an empty idStr, so the chosen type cannot be resolved to an id.
        d.findViewById<CustomInputDropDown>(R.id.vehicle_type_spinner).setDropDownItems(arrayListOf(DropDownItem("Broken", idStr = "")))
        waitFor { true }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { true }
        // Confirming is refused: the dialog stays up, and no vehicle is set.
        assertTrue(d.isShowing)
        assertNull(a.massViewModel.selectedVehicle.value)
    }

    @Test
    fun massesAreCheckedAgainstTheSchemeInKgPerGroupAndInTotal() {
        val a = start().get()
        chooseVehicle(a, "Semi [GML]", "GML")
        // Also waits for the border views, which are created after the groups themselves.
        waitFor { a.massViewModel.axleGroupsList.size == 3 && a.massViewModel.axleGroupsList[0].borderView != null }
        // The first two groups are the Semi's Steer and Drive.
        val (steer, drive) = a.massViewModel.axleGroupsList
        val scheme = a.v<Button>(R.id.scheme_btn)
        // Reads the drawable behind a group's input container.
        val bg = { g: AxleGroup -> bgRes(g.weightInputView!!.findViewById(R.id.bg_container)) }

        // With the keyboard already up for another field, tapping a group keeps it up.
        val imm = a.getSystemService(InputMethodManager::class.java)
        imm.showSoftInput(drive.weightInputView!!.findViewById(R.id.weight_input_txt), 0)
        steer.axleGroupView!!.performClick()
        // The keyboard is still reported as visible after the group is tapped.
        assertTrue(shadowOf(imm).isSoftInputVisible)

        // Tonnes by default: 6.5 t on a 6000 kg steer is over, 10 t on a 16500 kg drive is not.
        enterMass(steer.axleGroupView!!, steer.weightInputView!!, "6.5")
        enterMass(drive.axleGroupView!!, drive.weightInputView!!, "10")
        assertEquals(6.5, steer.weightInput, 0.0)
        assertEquals(R.drawable.weight_group_bg_overweight, bg(steer))
        assertEquals(R.drawable.weight_group_bg, bg(drive))
        // One overweight group is enough to turn the scheme button red.
        assertEquals(R.drawable.label_error_selector, bgRes(scheme))
        // The entries add up to 16.5 t, under the 42.5 t total, so the total is not over.
        assertEquals(false, a.massViewModel.totalOverWeight.value)

        // One total quantity: 45 t is over the 42500 kg total; the group inputs are hidden meanwhile.
        a.v<View>(R.id.axle_group_toggle).performClick()
        val total = a.v<WeightGroupEditText>(R.id.weight_group_total)
        assertEquals(View.VISIBLE, total.visibility)
        assertEquals(View.INVISIBLE, steer.weightInputView!!.visibility)
        // Tapping the drive group's drawing opens the shared total input. 45 t is 45000 kg, which
        // is over 42500.
        enterMass(drive.axleGroupView!!, total, "45")
        assertEquals(45.0, a.massViewModel.totalQtyWeightInput, 0.0)
        assertEquals(true, a.massViewModel.totalOverWeight.value)
        assertEquals(R.drawable.weight_group_bg_overweight, bgRes(total.findViewById(R.id.bg_container)))
        a.v<View>(R.id.axle_group_toggle).performClick()
        waitFor { true }
        assertEquals(View.GONE, total.visibility)
        assertEquals(View.VISIBLE, steer.weightInputView!!.visibility)
        // Leaving single mode hides the total and clears its overweight flag.
        assertEquals(false, a.massViewModel.totalOverWeight.value)

        // In kilograms 6.5 is light; PSI is not checked against schemes at all.
        val units = a.v<CustomInputDropDown>(R.id.units_spinner)
        units.setSelectedValue("Kilograms")
        waitFor { a.massViewModel.selectedUnit.value?.name == "Kilograms" }
        // In kilograms, 6.5 is far below 6000, so both the group and the scheme button go back to
        // normal.
        assertEquals(R.drawable.weight_group_bg, bg(steer))
        assertEquals(R.drawable.label_selector, bgRes(scheme))
        units.setSelectedValue("PSI")
        enterMass(steer.axleGroupView!!, steer.weightInputView!!, "999999")
        waitFor { a.massViewModel.selectedUnit.value?.name == "PSI" }
        assertFalse(steer.overWeight)
        // With PSI, even 999999 is not flagged, and the scheme button is hidden.
        assertEquals(View.GONE, scheme.visibility)

        // Mass fields locked (scales without manual entry): every input is read-only.
        a.massViewModel.massFieldsEditable.value = false
        assertFalse(steer.weightInputView!!.isEnabled)
        assertFalse(total.isEnabled)
        assertEquals(View.VISIBLE, steer.weightInputView!!.findViewById<View>(R.id.iconReadonly).visibility)
    }

    @Test
    fun schemeButtonShowsTheLimitsOfTheAxleTypeAndSchemeInTheChosenUnit() {
        val a = start().get()
        chooseVehicle(a, "Semi [GML]", "HML")
        waitFor { a.massViewModel.axleGroupsList.size == 3 && a.v<Button>(R.id.scheme_btn).str() == "HML" }
        a.v<View>(R.id.scheme_btn).performClick()
        var d = dialog()
        // The HML limits in tonnes: 45500 kg shows as 45.5 and 6000 kg as 6, so whole values lose
        // the decimal. A blank spacer row sits under the total, and the hitch has no row.
        assertEquals(mapOf("TOTAL MAXIMUM: " to "45.5 Tonnes", "" to "", "Steer: " to "6 Tonnes",
            "Drive: " to "17 Tonnes", "Tri: " to "22.5 Tonnes"), tableOf(d))
        d.dismiss()
        a.v<CustomInputDropDown>(R.id.units_spinner).setSelectedValue("Kilograms")
        waitFor { a.massViewModel.selectedUnit.value?.name == "Kilograms" }
        a.v<View>(R.id.scheme_btn).performClick()
        d = dialog()
        // The same total maximum, shown in kilograms.
        assertEquals("45500 Kilograms", tableOf(d)["TOTAL MAXIMUM: "])
    }

    @Test
    fun trailerIdButtonStoresTheIdAndPrefillsItNextTime() {
        val a = start().get()
        chooseVehicle(a, "Semi [GML]", "GML")
        // Only the "trailer" vehicleLayout adds an entry to trailerList; the cab does not.
        waitFor { a.massViewModel.trailerList.size == 1 }
        val btn = a.v<ViewGroup>(R.id.trailer_layout).children().filterIsInstance<Button>().single()
        // The button turns visible only after the list is filled, so the test waits for it.
        waitFor { btn.visibility == View.VISIBLE }
        assertEquals("TRAILER ID", btn.str())
        btn.performClick()
        var d = dialog()
        d.findViewById<CustomInputText>(R.id.trailer_id_input).inputView.setText("TR-77")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("TR-77", a.massViewModel.trailerList[0].trailerId)
        // The ID is stored on the trailer, and the button label changes to "ID: " plus the ID.
        assertEquals("ID: TR-77", btn.str())
        btn.performClick()
        d = dialog()
        // Opening the dialog again prefills the stored ID.
        assertEquals("TR-77", d.findViewById<CustomInputText>(R.id.trailer_id_input).text)
    }

    @Test
    fun headerOpensHistoryAndMenuAndBackClosesTheMainScreen() {
        val a = start().get()
        a.v<View>(R.id.btn_history).performClick()
        // History is shown as a fragment found by tag; the test waits until it is resumed.
        waitFor { a.supportFragmentManager.findFragmentByTag(ActivityMain.FRAGMENT_HISTORY_TAG)?.isResumed == true }
        assertEquals("Mass History", a.v<TextView>(R.id.txt_mass_header).str())
        a.v<View>(R.id.btn_back).performClick()
        // From history, back returns to FragmentMassManagement without finishing the activity.
        waitFor { a.supportFragmentManager.findFragmentById(R.id.main_frame) is FragmentMassManagement }
        assertEquals("Mass Management", a.v<TextView>(R.id.txt_mass_header).str())
        assertFalse(a.isFinishing)

        a.v<View>(R.id.header_menu_btn).performClick()
        val menu = dialog()
        assertEquals(listOf("Driver Login", "Vehicle"), (0 until menu.listView.adapter.count).map { menu.listView.adapter.getItem(it).toString() })
        // Position 1 is "Vehicle". It opens TNLoginActivity for a result, with the direct vehicle
        // selection flag set to true.
        menu.listView.performItemClick(null, 1, 1)
        val login = shadowOf(a).nextStartedActivityForResult
        assertEquals(TNLoginActivity::class.java.name, login.intent.component!!.className)
        assertTrue(login.intent.getBooleanExtra("login.direct.vehicle.selection", false))

        a.v<View>(R.id.btn_back).performClick()
        // On the main fragment, back finishes the activity.
        assertTrue(a.isFinishing)
    }
}
