package com.galritro.apac.massmanagement.db

import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import com.galritro.apac.massmanagement.db.entity.AxleQuantity
import com.galritro.apac.massmanagement.db.entity.MassHistory
import com.galritro.apac.massmanagement.responsemodel.VehicleTypeBody
import com.galritro.apac.testutil.await
import com.google.gson.Gson
import com.google.gson.JsonArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MassDataBaseTest {
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), MassDataBase::class.java)
        .allowMainThreadQueries().build()

    @After fun close() = db.close()

    private fun body(version: Int, name: String) = Gson().fromJson(
        """{"id":7,"version":$version,"name":"$name","massConfigId":3,"massConfigVersion":1,"massConfigName":"GML",
           "axleCounts":[{"id":7,"count":2}],
           "axles":[{"id":2,"maxLength":19.0,"allowedSchemes":["GML","HML"],"maxWeights":{"GML":42500},
                     "axleLayouts":[{"id":"g1","width":2,"label":"Steer","type":"single","maxWeights":{"GML":6000}}]}],
           "vehicleLayouts":[{"width":1.5,"type":"cab"}]}""", VehicleTypeBody::class.java)

    @Test
    fun vehicleTypeSyncedFromServerJsonIsStoredReplacedAndDeleted() {
        val dao = db.vehicleTypeDao()
        dao.insertVehicleType(body(1, "Semi").toEntity())
        dao.insertVehicleType(body(2, "Semi Trailer").toEntity())

        val stored = dao.getVehicleTypesIMD()
        assertEquals(1, stored.size)
        val type = dao.getVehicleType(7, 3)
        assertEquals(2, type.vehicleConfigVersion)
        assertEquals("Semi Trailer", type.vehicleConfigName)
        assertEquals(6000, type.axles[0].axleLayouts[0].maxWeights["GML"])
        assertEquals(listOf("GML", "HML"), type.axles[0].allowedSchemes)
        assertEquals("cab", type.vehicleLayouts[0].type)
        assertEquals(2, type.axleCounts[0].count)

        val live = dao.getVehicleTypes()
        assertEquals(1, live.await().size)

        dao.deleteVehicleTypeById(7, 3)
        assertTrue(dao.getVehicleTypesIMD().isEmpty())
        live.await { it.isEmpty() }
    }

    @Test
    fun massHistoryIsSavedAndReadBackWithItsConverters() {
        val trailers = JsonArray().apply { add("TR-1") }
        val history = MassHistory(3, 1_700_000_000_000, "Kilograms", false,
            listOf(AxleQuantity("g1", "Steer", 6100.0, true)), "6100.0", vehicleType = "Semi",
            vehicleReg = "ABC123", vehicleState = "NSW", trailerIds = trailers, fetchedFromScales = false,
            isTotalQtyOverWeight = null, isOverWeight = true)
        db.massHistoryDao().saveMassData(history)

        val read = db.massHistoryDao().getMassHistory().await().single()
        assertEquals(history, read)
        assertTrue(read.isOverweight())
        assertNull(read.scheme)
    }
}
