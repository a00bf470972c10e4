/*
 * Robolectric tests of the per-process config store. Utils.setConfig writes rows keyed by
 * environment, scope and key, and ConfigDao reads them directly or as LiveData. MassSettings reads
 * the same rows and falls back to built-in defaults when a row is missing.
 */
package com.galritro.apac.common.db

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.galritro.apac.common.device.Utils
import com.galritro.apac.massmanagement.util.MM_ALLOW_MANUAL_MASS_ENTRY
import com.galritro.apac.massmanagement.util.MM_AVAILABLE_UNITS
import com.galritro.apac.massmanagement.util.MM_FETCH_MASS_FROM_SCALES
import com.galritro.apac.massmanagement.util.MM_MAX_HISTORY_RECORDS
import com.galritro.apac.massmanagement.util.MM_SHOW_LOCATIONS_BUTTONS
import com.galritro.apac.massmanagement.util.MassSettings
import com.galritro.apac.testutil.await
import com.galritro.apac.testutil.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import kotlin.concurrent.thread

/** The config store (Utils.setConfig, ConfigDao) and MassSettings' defaults over it; no comms. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ConfigStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val utils = Utils(app)
    /**
     * A getter, so each use asks CommonDatabase.get for the DAO again.
     */
    private val dao get() = CommonDatabase.get(app).configDao()

    /** The store is one per process, so each test starts and ends with it empty. */
    @Before @After fun clear() = thread { CommonDatabase.get(app).clearAllTables() }.join()

    @Test
    fun setConfigAddsOnceThenUpdatesInPlaceAndObserversSeeTheChange() {
        utils.setConfig(key = "image.quality", value = "70", scope = "MASS", source = "SERVER")
        // setConfig without an environment writes under "production", which is where the row is
        // found.
        val first = dao.findConfig("production", "MASS", "image.quality")
        assertEquals("SERVER", first.source)
        val live = dao.findConfigLiveData("production", "MASS", "image.quality")
        assertEquals("70", live.await().value)

        utils.setConfig(key = "image.quality", value = "90", scope = "MASS")
        // await with a predicate waits until the LiveData delivers the new value rather than the
        // cached 70.
        assertEquals("90", live.await { it.value == "90" }.value)
        val updated = dao.findConfig("production", "MASS", "image.quality")
        assertEquals(first.id, updated.id)
        // The second call passes no source and the stored "SERVER" is kept. The row also keeps its
        // id, so it was updated rather than replaced.
        assertEquals("SERVER", updated.source)
        // imageQuality reads the same MASS row as an Int.
        assertEquals(90, utils.imageQuality("MASS"))
    }

    @Test
    fun massSettingsUseTheirDefaultsUntilAValueIsStored() {
        val settings = MassSettings(app)
        // With no rows the defaults apply: 10 history records, -1 for a key with no default,
        // manual entry and location buttons on, and scales off.
        assertEquals(10, settings.getInt(MM_MAX_HISTORY_RECORDS, "MASS"))
        assertEquals(-1, settings.getInt("mm.other", "MASS"))
        assertTrue(settings.getBoolean(MM_ALLOW_MANUAL_MASS_ENTRY, "MASS") && settings.getBoolean(MM_SHOW_LOCATIONS_BUTTONS, "MASS"))
        assertFalse(settings.getBoolean(MM_FETCH_MASS_FROM_SCALES, "MASS"))
        assertTrue(settings.getString(MM_AVAILABLE_UNITS, "MASS").startsWith("Kilograms,Tonnes"))

        utils.setConfig(key = MM_MAX_HISTORY_RECORDS, value = "25", scope = "MASS")
        utils.setConfig(key = MM_FETCH_MASS_FROM_SCALES, value = "TRUE", scope = "MASS")
        // Only "true" in any letter case reads as true: "TRUE" turns fetching from scales on,
        // while "yes" turns manual entry off.
        utils.setConfig(key = MM_ALLOW_MANUAL_MASS_ENTRY, value = "yes", scope = "MASS")
        utils.setConfig(key = MM_AVAILABLE_UNITS, value = "Kilograms", scope = "MASS")
        assertEquals(25, settings.getInt(MM_MAX_HISTORY_RECORDS, "MASS"))
        assertTrue(settings.getBoolean(MM_FETCH_MASS_FROM_SCALES, "MASS"))
        assertFalse(settings.getBoolean(MM_ALLOW_MANUAL_MASS_ENTRY, "MASS"))
        assertEquals("Kilograms", settings.getString(MM_AVAILABLE_UNITS, "MASS"))
        // Another scope's row is not this one's.
        assertEquals(10, settings.getInt(MM_MAX_HISTORY_RECORDS, "COMMON"))
    }

    @Test
    fun serviceCountsAsEnabledUntilItsSettingSaysOtherwise() {
        // A bare owner held in RESUMED, so LiveData observers registered with it are active at
        // once.
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
            override fun getLifecycle() = registry
        }
        val calls = mutableListOf<String>()
        MassSettings(app).observeIsServiceEnabled(owner, "MASS", { calls += "enabled" }, { calls += "disabled" })
        // With no service.enabled row yet, the enabled callback runs once.
        waitFor { calls == listOf("enabled") }
        utils.setConfig(key = "service.enabled", value = "false", scope = "MASS")
        // Writing "false" triggers only the disabled callback; the exact list shows that neither
        // callback repeats.
        waitFor { calls == listOf("enabled", "disabled") }
    }
}
