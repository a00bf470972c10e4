/*
 * Exercises MassDataBase on a new in-memory Room database for each test. Vehicle types are built
 * from server-style JSON with Gson and stored, replaced, read and deleted. A mass history row is
 * written and read back through the type converters. A final test creates version-1 and version-2
 * files with raw SQL and opens them with the migrations. The DAOs are called both directly and
 * through LiveData, which await waits on.
 */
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

    /**
     * The id and massConfigId are fixed at 7 and 3, and only the version and name vary, so every
     * body shares the same key pair.
     */
    private fun body(version: Int, name: String) = Gson().fromJson(
        """{"id":7,"version":$version,"name":"$name","massConfigId":3,"massConfigVersion":1,"massConfigName":"GML",
           "axleCounts":[{"id":7,"count":2}],
           "axles":[{"id":2,"maxLength":19.0,"allowedSchemes":["GML","HML"],"maxWeights":{"GML":42500},
                     "axleLayouts":[{"id":"g1","width":2,"label":"Steer","type":"single","maxWeights":{"GML":6000}}]}],
           "vehicleLayouts":[{"width":1.5,"type":"cab"}]}""", VehicleTypeBody::class.java)

    @Test
    fun vehicleTypeSyncedFromServerJsonIsStoredReplacedAndDeleted() {
        val dao = db.vehicleTypeDao()
        // The second insert uses the same key, and the test expects it to replace the first row:
        // one row holding version 2 and the new name.
        dao.insertVehicleType(body(1, "Semi").toEntity())
        dao.insertVehicleType(body(2, "Semi Trailer").toEntity())

        val stored = dao.getVehicleTypesIMD()
        assertEquals(1, stored.size)
        val type = dao.getVehicleType(7, 3)
        assertEquals(2, type.vehicleConfigVersion)
        assertEquals("Semi Trailer", type.vehicleConfigName)
        // These checks read nested JSON back through the converters: a map inside an object, a
        // list of strings, objects and counts.
        assertEquals(6000, type.axles[0].axleLayouts[0].maxWeights["GML"])
        assertEquals(listOf("GML", "HML"), type.axles[0].allowedSchemes)
        assertEquals("cab", type.vehicleLayouts[0].type)
        assertEquals(2, type.axleCounts[0].count)

        val live = dao.getVehicleTypes()
        assertEquals(1, live.await().size)

        dao.deleteVehicleTypeById(7, 3)
        assertTrue(dao.getVehicleTypesIMD().isEmpty())
        // The delete makes the live query emit again, and await with a predicate waits until that
        // emission is empty.
        live.await { it.isEmpty() }
    }

    @Test
    fun massHistoryIsSavedAndReadBackWithItsConverters() {
        val trailers = JsonArray().apply { add("TR-1") }
        // The scheme argument is left out and isTotalQtyOverWeight is null, so the round trip also
        // covers null columns.
        val history = MassHistory(3, 1_700_000_000_000, "Kilograms", false,
            listOf(AxleQuantity("g1", "Steer", 6100.0, true)), "6100.0", vehicleType = "Semi",
            vehicleReg = "ABC123", vehicleState = "NSW", trailerIds = trailers, fetchedFromScales = false,
            isTotalQtyOverWeight = null, isOverWeight = true)
        db.massHistoryDao().saveMassData(history)

        val read = db.massHistoryDao().getMassHistory().await().single()
        // Equality compares every field, including the JsonArray and the axle list, so the
        // converters must restore them exactly.
        assertEquals(history, read)
        assertTrue(read.isOverweight())
        assertNull(read.scheme)
    }

    @Test
    fun upgradingFromVersionOneOrTwoKeepsTheSavedRows() {
        val app = RuntimeEnvironment.getApplication()
        // Each version uses its own file name, so the two passes never open each other's tables.
        for (version in 1..2) {
            // The tables as the migrations find them: version 2 added vehicleConfigId and isOverWeight.
            app.openOrCreateDatabase("massdb-v$version", 0, null).apply {
                // The tables are created with raw SQL and no Room, matching the schema that
                // version had.
                execSQL("CREATE TABLE `vehicleType` (`vehicleConfigId` INTEGER PRIMARY KEY NOT NULL, `vehicleConfigVersion` INTEGER NOT NULL, " +
                    "`vehicleConfigName` TEXT NOT NULL, `massConfigId` INTEGER NOT NULL, `massConfigVersion` INTEGER NOT NULL, " +
                    "`massConfigName` TEXT NOT NULL, `axleCounts` TEXT NOT NULL, `axles` TEXT NOT NULL, `vehicleLayouts` TEXT NOT NULL)")
                execSQL("CREATE TABLE `massHistory` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `massConfigId` INTEGER NOT NULL, " +
                    "`createdAt` INTEGER NOT NULL, `unit` TEXT NOT NULL, `isSingleQty` INTEGER NOT NULL, `axleQtys` TEXT NOT NULL, " +
                    "`totalQty` TEXT NOT NULL, `startLoc` TEXT, `endLoc` TEXT, `vehicleType` TEXT NOT NULL, `vehicleReg` TEXT NOT NULL, " +
                    "`vehicleState` TEXT NOT NULL, `reference` TEXT, `scheme` TEXT, `trailerIds` TEXT NOT NULL, `fetchedFromScales` INTEGER NOT NULL, " +
                    "`valuesAltered` INTEGER, `axleMismatch` INTEGER" + (if (version == 2) ", `vehicleConfigId` INTEGER NOT NULL, `isOverWeight` INTEGER NOT NULL)" else ")"))
                execSQL("INSERT INTO `vehicleType` VALUES (?, 1, ?, 3, 1, 'GML', ?, '[]', '[]')", arrayOf(7, "Semi", """[{"id":7,"count":2}]"""))
                execSQL("INSERT INTO `massHistory` (`massConfigId`, `createdAt`, `unit`, `isSingleQty`, `axleQtys`, `totalQty`, `vehicleType`, " +
                    "`vehicleReg`, `vehicleState`, `trailerIds`, `fetchedFromScales`" + (if (version == 2) ", `vehicleConfigId`, `isOverWeight`" else "") +
                    ") VALUES (3, 1700000000000, 'Tonnes', 0, ?, '6.1', 'Semi', ?, 'NSW', '[]', 0" + (if (version == 2) ", 7, 1)" else ")"),
                    arrayOf("""[{"id":"g1","label":"Steer","weight":6.1,"isOverWeight":true}]""", "ABC123"))
                // Setting version writes SQLite's user_version, which Room reads to choose the
                // migrations to run, starting from version 1 or 2.
                this.version = version
                close()
            }
            val upgraded = Room.databaseBuilder(app, MassDataBase::class.java, "massdb-v$version")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4).allowMainThreadQueries().build()
            // The axleCounts value inserted as raw JSON text must still be readable through the
            // converter after the upgrade.
            assertEquals(2, upgraded.vehicleTypeDao().getVehicleType(7, 3).axleCounts[0].count)
            val kept = upgraded.massHistoryDao().getMassHistory().await().single()
            // The test expects isOverWeight to be false for the version-1 file, which had no such
            // column, and true for version 2, where the row stored 1.
            assertEquals(listOf("ABC123", "6.1", version == 2), listOf(kept.vehicleReg, kept.totalQty, kept.isOverWeight))
            // The stored axle JSON uses the key weight and still reads back as an AxleQuantity
            // holding 6.1.
            assertEquals(AxleQuantity("g1", "Steer", 6.1, true), kept.axleQtys.single())
            upgraded.close()
        }
    }
}
