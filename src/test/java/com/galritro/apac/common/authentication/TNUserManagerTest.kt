/*
 * Robolectric test of TNUserManager's account-backed store and its region detection. With nothing
 * stored it answers empty, and an internal account keeps the region and device id written to it.
 * With no stored region, detection passes over a location lookup that fails and falls back to the
 * network's country.
 */
package com.galritro.apac.common.authentication

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.telephony.TelephonyManager
import com.galritro.apac.common.db.CommonDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.IOException
import kotlin.concurrent.thread

/**
 * The UnreachableGeocoder shadow replaces Geocoder.getFromLocation for every test in the class, so
 * any reverse lookup of the last location throws IOException.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [TNUserManagerTest.UnreachableGeocoder::class])
class TNUserManagerTest {
    /** A geocoder whose backend can't be reached. */
    @Implements(Geocoder::class)
    class UnreachableGeocoder {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = throw IOException("no geocoder backend")
    }

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun withNoDriverOrInternalDataTheStoreAnswersEmptyAndKeepsWhatItDetects() {
        assertNull(TNUserManager.getStoredVehicles(app))
        // An internal account left with no data still takes the region and device id written to it
        AccountManager.get(app).addAccountExplicitly(Account("Fleet Shared", "com.tnau.internal"), "INTERNAL", null)
        TNUserManager.updateRegion(app, "SIM", "UK")
        assertEquals("UK", TNUserManager.getRegion(app, false))
        TNUserManager.removeInternalAccount(app)
        AccountManager.get(app).addAccountExplicitly(Account("Fleet Shared", "com.tnau.internal"), "INTERNAL", null)
        val id = TNUserManager.getInternalDeviceId(app)
        // The id made by the first call is read back without creating the account again, so both
        // calls must agree.
        assertEquals(id, TNUserManager.getInternalDeviceId(app, createAccount = false))
        TNUserManager.removeInternalAccount(app)

        // No stored region or SIM country, and the last location can't be looked up: the network's country is used
        thread { CommonDatabase.get(app).clearAllTables() }.join()
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, Location("passive").apply { latitude = 51.5; longitude = -0.1 })
        // Network country "gb" comes out as region "UK" with source "NETWORK", and getRegion
        // afterwards gives the same region.
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setNetworkCountryIso("gb")
        assertEquals(Pair("NETWORK", "UK"), TNUserManager.getRegionInfo(app))
        assertEquals("UK", TNUserManager.getRegion(app, false))
    }
}
