/*
 * Runs full mass declarations through ActivityMain: choosing the Semi, typing masses per group or
 * as one total, the prompts, and the information and confirm dialogs. It then checks the NMM and
 * AR records that reach the Backend, the saved history and the history screen. setUp clears the
 * process-wide history and the MASS settings the tests change. start then serves and seeds the
 * Semi, selects it through the vehicle dialog, and waits for its three group inputs. Helpers drive
 * each dialog through its positive button and idle the main looper. Records are matched by a
 * per-run reference, because the broker may still hold declarations from earlier runs.
 */
package com.galritro.apac.massmanagement.ui

import android.accounts.Account
import android.accounts.AccountManager
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.net.CommsMessage
import com.galritro.apac.common.ui.CustomInputDropDown
import com.galritro.apac.common.ui.CustomInputText
import com.galritro.apac.common.user.User
import com.galritro.apac.massmanagement.MassApplication
import com.galritro.apac.massmanagement.R
import com.galritro.apac.massmanagement.databinding.FragmentHistoryItemBinding
import com.galritro.apac.massmanagement.db.MassDataBase
import com.galritro.apac.massmanagement.db.entity.AxleQuantity
import com.galritro.apac.massmanagement.db.entity.MassHistory
import com.galritro.apac.testutil.await
import com.galritro.apac.testutil.waitFor
import com.google.gson.JsonArray
import java.io.File
import java.time.Duration
import java.util.UUID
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class SubmitDeclarationTest {
    private val app = RuntimeEnvironment.getApplication() as MassApplication
    /**
     * This is the app's own repository. The tests seed vehicle types and read the persisted
     * vehicle through it, as the screens do.
     */
    private val repo = app.applicationComponent.massRepo
    /**
     * The DAO writes on background threads below, because Room refuses main-thread writes. Reads
     * go through LiveData and await.
     */
    private val history = MassDataBase.getInstance(app).massHistoryDao()

    /** A semi: cab + trailer, steer / drive / tri groups; GML limits 6, 16.5, 20 and 42.5 t in all. */
    private val semi = """{"id":11,"version":1,"name":"Semi","massConfigId":3,"massConfigVersion":1,"massConfigName":"GML",
        "axleCounts":[{"id":5,"count":6}],
        "axles":[{"id":5,"maxLength":19.0,"allowedSchemes":["GML","HML"],"maxWeights":{"GML":42500,"HML":45500},
          "axleLayouts":[{"id":"g1","width":2,"label":"Steer","type":"steer_wheel","maxWeights":{"GML":6000,"HML":6000}},
                         {"id":"g2","width":3,"label":"Drive","type":"tandem","maxWeights":{"GML":16500,"HML":17000}},
                         {"id":"g3","width":4,"label":"Tri","type":"tri","maxWeights":{"GML":20000,"HML":22500}}]}],
        "vehicleLayouts":[{"width":6,"type":"cab"},{"width":10,"type":"trailer"}]}"""

    /** The back end the declarations reach; it serves the same Semi, so the app's type sync leaves it as seeded. */
    private var backend: Backend? = null
    /** Unique per run: the broker's server queue may still hold declarations of earlier runs. */
    private val ref = "REF-" + UUID.randomUUID().toString().take(8)

    /**
     * Each test starts with an empty history table, no show-locations or history-limit override,
     * and no persisted vehicle.
     */
    @Before
    fun setUp() {
        // The app's databases are process singletons: start each test from an empty history, default settings
        // and no persisted vehicle (restored when a sync ends, it would replace the one chosen here).
        Thread { MassDataBase.getInstance(app).clearAllTables() }.apply { start() }.join()
        // The keys are deleted from the MASS scope of the current environment, the same scope that
        // startBackend writes them to.
        listOf("mm.show.locations.buttons", "mm.max.history.records", "persisted.vehicle")
            .forEach { CommonDatabase.get(app).configDao().delete(Utils(app).environment(), "MASS", it) }
    }

    @After
    fun tearDown() { backend?.stop() }

    /** MASS settings as the back end serves them (set here too, as the app may read them before its reply). */
    private fun startBackend(vararg mass: Pair<String, String>) {
        // Each temporary file is deleted when the JVM exits, so each Backend start gets its own
        // config and types files.
        fun temp(text: String) = File.createTempFile("backend", ".json").apply { writeText(text); deleteOnExit() }
        val config = JSONObject(File("stubs/data/backend-config.json").readText())
        // Each pair goes both into the served MASS object and into the local config. For example,
        // "mm.max.history.records" to "2" takes effect even before the CONFIG reply is stored.
        mass.forEach { (k, v) -> config.getJSONObject("MASS").put(k, v); Utils(app).setConfig(key = k, value = v, scope = "MASS") }
        // The types file holds only the Semi, so a sync finds the same type that start seeds.
        backend = Backend.start(configFile = temp(config.toString()), typesFile = temp("[$semi]"))
    }

    /** The record of this type (NMM, AR) that reached the back end for this test's reference. */
    private fun arrived(type: String): JSONObject {
        // An AR record carries Reference inside its event object, while an NMM record carries it
        // at the top level.
        val mine = { backend!!.received(type).filter { (if (type == "AR") it.getJSONObject("event") else it).optString("Reference") == ref } }
        waitFor(30) { mine().isNotEmpty() }
        // single() fails if this run's reference arrived twice, for instance from a send that
        // should have been held back.
        return mine().single()
    }

    /**
     * addAccountExplicitly returns false when the account already exists, because the account
     * store outlives a test. In that case the user data is replaced instead.
     */
    private fun logIn(loggedIn: Boolean = true) {
        val user = User().apply { id = 42; firstName = "Dee"; isLoggedIn = loggedIn }
        val am = AccountManager.get(app)
        val account = Account("dee", "com.tnau.auth")
        if (!am.addAccountExplicitly(account, null, Bundle().apply { putString("user.data", TNUserManager.getJSONFromUser(user)) }))
            am.setUserData(account, "user.data", TNUserManager.getJSONFromUser(user))
    }

    /** The app started with the Semi synced, chosen in the vehicle dialog, and its weight inputs drawn. */
    private fun start(vararg settings: Pair<String, String>): ActivityMain {
        startBackend(*settings)
        // The state dropdown in the vehicle dialog is filled from these two states, so "VIC" can
        // be selected.
        Utils(app).setConfig(key = "states", value = """["NSW","VIC"]""", scope = "COMMON")
        // The store is seeded directly with an ADD command for the Semi, so the list holds one
        // type before any sync reply.
        repo.updateVehicleTypes(CommsMessage("vt").apply { body = """{"Types":[{"Command":"ADD","Type":$semi}]}""".toByteArray() })
        val a = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        waitFor(20) { a.massViewModel.vehicleTypesList.size == 1 }
        a.findViewById<View>(R.id.btn_vehicle).performClick()
        val d = dialog()
        // The label is the type name followed by its mass config name in brackets.
        d.findViewById<CustomInputDropDown>(R.id.vehicle_type_spinner).setSelectedValue("Semi [GML]")
        // The scheme list fills only after a type is chosen, so the test waits for it before
        // selecting GML.
        waitFor { d.findViewById<CustomInputDropDown>(R.id.schemes_spinner).getSelectedValue() != null }
        d.findViewById<CustomInputDropDown>(R.id.schemes_spinner).setSelectedValue("GML")
        d.findViewById<CustomInputDropDown>(R.id.vehicle_state_spinner).setSelectedValue("VIC")
        d.findViewById<CustomInputText>(R.id.rego_input).inputView.setText("ABC123")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Three groups (g1, g2, g3) must be drawn with both views set before the inputs can be
        // typed into.
        waitFor(20) {
            a.massViewModel.selectedUnit.value != null && a.massViewModel.axleGroupsList.size == 3 &&
                a.massViewModel.axleGroupsList.all { it.weightInputView != null && it.borderView != null }
        }
        return a
    }

    /**
     * The latest dialog is the one the last click opened, so each call must come right after the
     * step that shows the expected dialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message).text.toString()
    /**
     * The looper is idled after the click so that the dialog or toast posted in response exists
     * before the next dialog() call.
     */
    private fun AlertDialog.click() {
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Setting the text alone does not count. The group's confirm button commits the value.
     */
    private fun WeightGroupEditText.type(value: String) {
        findViewById<EditText>(R.id.weight_input_txt).setText(value)
        findViewById<View>(R.id.confirm_btn).performClick()
    }

    /** Send, then the additional-information dialog, then the confirm dialog: returns the confirm table. */
    private fun send(a: ActivityMain, reference: String, start: String? = null, end: String? = null): Map<String, String> {
        val info = dialog()
        assertEquals(a.getString(R.string.additional_information), shadowOf(info).title)
        info.findViewById<CustomInputText>(R.id.reference_input).inputView.setText(reference)
        start?.let { info.findViewById<CustomInputText>(R.id.start_location_input).inputView.setText(it) }
        end?.let { info.findViewById<CustomInputText>(R.id.end_location_input).inputView.setText(it) }
        info.click()
        val confirm = dialog()
        assertEquals(a.getString(R.string.confirm_declaration_header), shadowOf(confirm).title)
        return table(confirm)
    }

    /**
     * Each row maps its first TextView (the label) to its second (the value). If a label repeats,
     * the last row wins.
     */
    private fun table(d: AlertDialog): Map<String, String> {
        val t = d.findViewById<TableLayout>(R.id.mass_history_data_table)
        return (0 until t.childCount).map { t.getChildAt(it) as TableRow }
            .associate { (it.getChildAt(0) as TextView).text.toString() to (it.getChildAt(1) as TextView).text.toString() }
    }

    @Test
    fun groupDeclarationReachesTheBackEndWithTheTypedValues() {
        logIn()
        val a = start()
        // Sending with no group filled in shows only a notice, which is dismissed before the
        // masses are typed.
        a.findViewById<View>(R.id.btn_send).performClick()
        assertEquals("Please enter a mass for at least one axle group before sending.", dialog().message())
        dialog().click()

        // The values pair with g1, g2 and g3 in list order: 5.5, 15 and 19 t.
        a.massViewModel.axleGroupsList.zip(listOf("5.5", "15", "19")).forEach { (g, w) -> g.weightInputView!!.type(w) }
        a.findViewById<View>(R.id.btn_send).performClick()
        val summary = send(a, ref, "Depot", "Port")
        assertEquals("ABC123", summary["Vehicle Reg:"])
        // Each group is under its GML limit (6, 16.5 and 20 t), and the total of 5.5 + 15 + 19 =
        // 39.5 t is under 42.5 t, so no over-limit prompt comes first.
        assertEquals("Steer: 5.5 Tonnes\nDrive: 15.0 Tonnes\nTri: 19.0 Tonnes", summary["Axle Loads:"])
        assertEquals("39.5 Tonnes", summary["Total Quantity:"])
        dialog().click()
        assertEquals("Submitting\nDeclaration", dialog().message())

        val nmm = arrived("NMM")
        assertEquals("NMM", nmm.getString("RecordType"))
        val type = nmm.getJSONObject("SelectedType")
        assertEquals(listOf(11, "GML", 1, "Semi"), listOf(type.getInt("Id"), type.getString("Scheme"), type.getInt("Version"), type.getString("Type")))
        assertEquals(3, nmm.getInt("MassConfigurationId"))
        assertFalse(nmm.getBoolean("OverLimit"))
        assertEquals("Semi", nmm.getString("VehicleType"))
        assertEquals("ABC123", nmm.getString("VehicleRegistration"))
        assertEquals("VIC", nmm.getString("VehicleState"))
        assertEquals("42", nmm.getString("DriverId"))
        assertEquals("Tonnes", nmm.getString("Unit"))
        assertEquals("group", nmm.getString("QtyType"))
        // Axles is the count of 6 given for axle type 5 in the Semi's axleCounts.
        assertEquals(6, nmm.getInt("Axles"))
        val qtys = nmm.getJSONObject("Qtys")
        assertEquals(listOf(5.5, 15.0, 19.0), listOf("g1", "g2", "g3").map { qtys.getDouble(it) })
        // GrpNo counts the three groups sent in Qtys. A group declaration carries no single Qty.
        assertEquals(3, qtys.getInt("GrpNo"))
        assertFalse(nmm.has("Qty"))
        assertEquals(listOf(ref, "Depot", "Port"), listOf("Reference", "StartLoc", "EndLoc").map { nmm.getString(it) })
        assertEquals(Utils(app).deviceImei(), nmm.getString("DeviceId"))

        // "Success" comes 2 s (of the looper's clock) after the send completes, then the activity closes.
        waitFor { a.massViewModel.isSubmitting().value == false }
        // idleFor advances the looper's clock by the 2 s delay before "Success", without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(a.isFinishing)
        assertFalse(a.submittingDialog!!.isShowing)
        assertEquals("Success", ShadowToast.getTextOfLatestToast())
        assertTrue("no overweight event when nothing is over", backend!!.received("AR").none { it.getJSONObject("event").optString("Reference") == ref })
        val saved = history.getMassHistory().await { it.isNotEmpty() }.single()
        assertEquals(listOf(AxleQuantity("g1", "Steer", 5.5, false), AxleQuantity("g2", "Drive", 15.0, false),
            AxleQuantity("g3", "Tri", 19.0, false)), saved.axleQtys)
        // The sent vehicle is persisted, so its registration is read back here as the one chosen
        // in the dialog.
        assertEquals("ABC123", repo.getPersistedVehicle()!!["persisted.vehicle.rego"].asString)
    }

    @Test
    fun singleDeclarationOverTheLimitAlsoSendsTheOverweightEventAndTrimsHistory() {
        logIn()
        // Two earlier records, created at 1 and 2, fill the history up to the limit of 2 set next.
        Thread { listOf(1L, 2L).forEach { history.saveMassData(record(it, false)) } }.apply { start() }.join()
        val a = start("mm.show.locations.buttons" to "false", "mm.max.history.records" to "2")
        // The toggle switches to single-quantity mode, where only the total input is checked.
        a.findViewById<View>(R.id.axle_group_toggle).performClick()
        a.findViewById<View>(R.id.btn_send).performClick()
        assertEquals("Please enter a mass for the total quantity before sending.", dialog().message())
        dialog().click()

        // 45 t is over the Semi's 42.5 t GML total, so sending asks before going on.
        a.findViewById<WeightGroupEditText>(R.id.weight_group_total).type("45")
        a.findViewById<View>(R.id.btn_send).performClick()
        assertEquals("The total mass is over the limit of the GML scheme. Do you want to proceed?", dialog().message())
        dialog().click()
        val info = dialog()
        // With mm.show.locations.buttons set to false, the location inputs are hidden, and the NMM
        // carries empty StartLoc and EndLoc.
        assertEquals(View.GONE, info.findViewById<View>(R.id.start_location_input).visibility)
        val summary = send(a, ref)
        assertEquals("Single", summary["Quantity Type:"])
        // Single mode shows a quantity type row and no per-group loads.
        assertNull(summary["Axle Loads:"])
        dialog().click()

        val nmm = arrived("NMM")
        assertEquals("single", nmm.getString("QtyType"))
        assertEquals("45.0", nmm.getString("Qty"))
        assertTrue(nmm.getBoolean("OverLimit"))
        assertFalse(nmm.has("Qtys"))
        assertEquals(listOf(ref, "", ""), listOf("Reference", "StartLoc", "EndLoc").map { nmm.getString(it) })
        val ar = arrived("AR")
        assertEquals(listOf("AR", 1016), listOf(ar.getString("RecordType"), ar.getInt("Code")))
        assertEquals("single", ar.getJSONObject("event").getString("QtyType"))
        assertEquals("45.0", ar.getJSONObject("event").getString("Qty"))

        // At the limit of 2, saving the third drops the oldest.
        val kept = history.getMassHistory().await { it.size == 2 && it.none { h -> h.createdAt == 1L } }
        // The first entry in the kept list is the new 45.0 declaration, while the record created
        // at 2 stays.
        assertEquals("45.0", kept.first().totalQty)
    }

    @Test
    fun withNoDriverLoggedInNothingIsSentUntilOneIs() {
        // The account exists but its user is logged out, so the declaration must not be sent.
        logIn(loggedIn = false)
        val a = start()
        // As an earlier declaration in this app process leaves it.
        repo.isSubmitting.value = false
        val groups = a.massViewModel.axleGroupsList
        // 7 t on the steer group is over its 6 t limit, so the group prompt appears before the
        // dialogs.
        listOf("7", "15", "19").forEachIndexed { i, w -> groups[i].weightInputView!!.type(w) }
        a.findViewById<View>(R.id.btn_send).performClick()
        assertEquals("One or more axle groups are over the limit of the GML scheme. Do you want to proceed?", dialog().message())
        dialog().click()
        send(a, ref)
        val confirm = dialog()
        // The confirm dialog is kept because clicking it again later must still be able to send.
        confirm.click()
        // Instead of submitting, the app shows the login-required dialog.
        assertTrue(ShadowDialog.getShownDialogs().any { it.isShowing && shadowOf(it as AlertDialog).title == a.getString(R.string.login_required) })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse("nothing was sent, so the screen stays", a.isFinishing)

        // Since the account already exists, logIn replaces its user data with a logged-in user.
        logIn()
        // The same confirm dialog is clicked again, and this time the declaration goes out.
        confirm.click()
        // Only the declaration sent once logged in reaches the back end (arrived() expects one).
        val nmm = arrived("NMM")
        assertEquals("42", nmm.getString("DriverId"))
        assertTrue(nmm.getBoolean("OverLimit"))
        assertEquals(1016, arrived("AR").getInt("Code"))
        assertEquals(1, history.getMassHistory().await { it.isNotEmpty() }.size)
        // Only one Submitting dialog was shown over both clicks, so the first click never started
        // a submit.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is AlertDialog && shadowOf(it).message?.toString() == "Submitting\nDeclaration" })
    }

    /**
     * When over is true, the steer load is 7.0 and flagged. Otherwise it is 5.0. Reg and reference
     * are built from createdAt, for example REG1700000000000.
     */
    private fun record(createdAt: Long, over: Boolean) = MassHistory(3, createdAt, "Tonnes", false,
        listOf(AxleQuantity("g1", "Steer", if (over) 7.0 else 5.0, over)), if (over) "7.0" else "5.0",
        vehicleType = "Semi", vehicleReg = "REG$createdAt", vehicleState = "VIC", reference = "Ref$createdAt",
        trailerIds = JsonArray(), fetchedFromScales = false, isOverWeight = over)

    @Test
    fun historyListsEachDeclarationAndOpensItsDetails() {
        logIn()
        // This test calls no start(), so there is no Backend and no vehicle. The history is empty
        // from setUp.
        val a = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        a.findViewById<View>(R.id.btn_history).performClick()
        waitFor { a.findViewById<View>(R.id.no_mass_history_txt)?.visibility == View.VISIBLE }
        assertEquals(a.getString(R.string.mass_history_header), a.findViewById<TextView>(R.id.txt_mass_header).text)

        val older = record(1_700_000_000_000, true)
        // The two records are created 600,000 ms apart, so their formatted dates differ and their
        // order can be checked.
        val newer = record(1_700_000_600_000, false)
        Thread { history.saveMassData(older); history.saveMassData(newer) }.apply { start() }.join()
        val list = a.findViewById<RecyclerView>(R.id.mass_history_recycler_view)
        waitFor { list.childCount == 2 }
        assertEquals(View.GONE, a.findViewById<View>(R.id.no_mass_history_txt).visibility)
        val rows = (0..1).map { DataBindingUtil.getBinding<FragmentHistoryItemBinding>(list.getChildAt(it))!! }
        // The list shows the newest record first, so the row for newer comes before the row for
        // older.
        assertEquals(listOf(newer.formattedDate, older.formattedDate), rows.map { it.massHistoryDate.text.toString() })
        // Titles are red for an overweight record and gray otherwise.
        assertEquals(listOf(R.color.gray, R.color.red).map { ContextCompat.getColor(a, it) }, rows.map { it.massHistoryTitle.currentTextColor })

        // rows[1] is the older record, whose steer load is the flagged 7.0 t.
        rows[1].root.performClick()
        val details = dialog()
        assertEquals("Mass Declaration", shadowOf(details).title)
        val t = table(details)
        assertEquals(older.formattedDate, t["Declaration Time:"])
        assertEquals("REG1700000000000", t["Vehicle Reg:"])
        assertEquals("Ref1700000000000", t["Reference:"])
        assertEquals("Steer: 7.0 Tonnes", t["Axle Loads:"])
        assertEquals("7.0 Tonnes", t["Total Quantity:"])

        // Once the last entry is gone the list is emptied too.
        Thread { MassDataBase.getInstance(app).clearAllTables() }.apply { start() }.join()
        waitFor { a.findViewById<View>(R.id.no_mass_history_txt).visibility == View.VISIBLE && list.childCount == 0 }
    }
}
