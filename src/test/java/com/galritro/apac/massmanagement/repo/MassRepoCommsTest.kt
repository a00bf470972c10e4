/*
 * Runs the app's real repository comms against a Backend started for each test, then checks both
 * the messages the device sends and what the vehicle-type store holds once the replies are
 * handled. setUp resets the comms with freshComms before starting the Backend, and tearDown ends
 * the comms before stopping it, so no connection outlives a test. Each test first waits on
 * awaitSettings. It then polls backend.received, keyed by message code and this device's IMEI,
 * through waitFor, because the sending and the handling happen off the test thread.
 */
package com.galritro.apac.massmanagement.repo

import com.galritro.apac.common.device.Utils
import com.galritro.apac.massmanagement.MassApplication
import com.galritro.apac.massmanagement.db.MassDataBase
import com.galritro.apac.massmanagement.db.entity.VehicleType
import com.galritro.apac.massmanagement.ui.ActivityMain
import com.galritro.apac.massmanagement.util.MM_MAX_HISTORY_RECORDS
import com.galritro.apac.testutil.awaitSettings
import com.galritro.apac.testutil.endComms
import com.galritro.apac.testutil.freshComms
import com.galritro.apac.testutil.waitFor
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.Backend
import kotlin.concurrent.thread

/** The repo's comms (the real CommsThread and MassRepo) against the broker and the back-end stand-in. */
@RunWith(RobolectricTestRunner::class)
class MassRepoCommsTest {
    private val app = RuntimeEnvironment.getApplication() as MassApplication
    /**
     * A getter, so the repository is looked up through applicationComponent on every use rather
     * than captured when the test object is built.
     */
    private val repo get() = app.applicationComponent.massRepo
    private lateinit var backend: Backend
    /**
     * Also a getter; the IMEI keys every backend.received lookup.
     */
    private val device get() = Utils(app).deviceImei()

    @Before fun setUp() {
        app.freshComms()
        backend = Backend.start()
    }

    @After fun tearDown() {
        app.endComms()
        backend.stop()
    }

    @Test
    fun onConnectItRegistersAndTheServersSettingsAreStoredForTheApp() {
        app.awaitSettings(backend)
        // single() fails unless exactly one REG from this device was recorded.
        val reg = backend.received("REG", device).single()
        assertTrue(reg.has("DeviceVersion") && reg.has("AppVersion"))
        val services = backend.received("CONFIG", device).single().getJSONArray("Services")
        // The order counts: MASS must come before COMMON.
        assertEquals(listOf("MASS", "COMMON"), (0 until services.length()).map { services.getJSONObject(it).getString("Code") })

        // The states from the CONFIG reply are stored as a JSON array string, and NSW comes first.
        assertEquals("NSW", JSONArray(Utils(app).registrationStates()).getString(0))
        assertEquals(20, app.massSettings.getInt(MM_MAX_HISTORY_RECORDS, "MASS"))
        // A freshly set-up activity reads the same stored limit of 20 into its view model.
        val model = Robolectric.buildActivity(ActivityMain::class.java).setup().get().massViewModel
        assertEquals(20, model.maxHistoryLimit)
    }

    private fun type(id: Int, version: Int, name: String, massConfigId: Int, massConfigVersion: Int) =
        VehicleType(id, version, name, massConfigId, massConfigVersion, "", listOf(), listOf(), listOf())

    /**
     * Room is queried on a worker thread; join() blocks until the list has been filled, so the
     * caller never sees it part-filled.
     */
    private fun stored() = arrayListOf<VehicleType>().also { thread { it += MassDataBase.getInstance(app).vehicleTypeDao().getVehicleTypesIMD() }.join() }

    @Test
    fun theManifestReplyAddsUpdatesAndDeletesTypesInTheStore() {
        app.awaitSettings(backend)
        thread {
            repo.insertVehicleType(type(101, 1, "Old Rigid", 11, 1))   // older version on the device
            repo.insertVehicleType(type(102, 3, "Kept Semi", 12, 2))   // current: left alone
            repo.insertVehicleType(type(555, 1, "Gone", -1, -1))      // no longer on the server
        }.join()
        // Sent only after the inserting thread has joined, so the manifest covers all three stored
        // types.
        repo.requestVehTypesManifest()

        waitFor(60) { backend.received("VT-MFT", device).isNotEmpty() }
        val sent = backend.received("VT-MFT", device).single().getJSONArray("Types")
        val byId = (0 until sent.length()).map { sent.getJSONObject(it) }.associateBy { it.getInt("Id") }
        assertEquals(setOf(101, 102, 555), byId.keys)
        assertEquals(listOf(1, 11, 1), byId.getValue(101).let { listOf(it.getInt("Version"), it.getInt("MassConfigId"), it.getInt("MassConfigVersion")) })
        // Type 555 was stored with massConfigId -1, and it goes out with no MassConfigId key at
        // all.
        assertFalse(byId.getValue(555).has("MassConfigId"))

        // After the reply, 101 is replaced by the server's "Rigid Truck", 102 is kept and 555 is
        // deleted, which leaves exactly two names.
        waitFor(60) { stored().map { it.vehicleConfigName }.toSet() == setOf("Rigid Truck", "Kept Semi") }
        val rigid = stored().single { it.vehicleConfigId == 101 }
        assertEquals(2, rigid.vehicleConfigVersion)
        assertEquals(listOf("rigid_cab", "trailer"), rigid.vehicleLayouts.map { it.type })
        assertEquals(6000, rigid.axles.single().axleLayouts.first().maxWeights["GML"])
        // Waits until syncing ends, so that tearDown does not cut off a sync that is still
        // running.
        waitFor(30) { repo.isSyncing.value == false }
    }
}
