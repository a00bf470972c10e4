package com.galritro.apac.testutil

import android.provider.Settings
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.net.CommsThread
import com.galritro.apac.massmanagement.MassApplication
import com.galritro.apac.massmanagement.db.MassDataBase
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Ends this CommsThread and its broker connection. A Robolectric app outlives its test, so its
 * comms must stop or they would go on taking messages meant for a later test.
 */
fun CommsThread.stop() {
    waitFor(30) { handler != null }
    handler?.looper?.quit()
    join(30_000)
    runCatching { consumeChannel.connection.abort() }
}

/**
 * Restarts the app's comms as MassApplication starts them, under a device id of this test's own
 * (the device id is cached for the whole JVM), so the replies to this test's requests come to it.
 * The config store and the vehicle-type store are process-wide too: they start empty.
 */
fun MassApplication.freshComms() {
    commsThread.stop()
    clearStores()
    Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "test-" + UUID.randomUUID())
    Utils.cachedImei = null
    commsThread = CommsThread(this, applicationComponent.massRepo).apply { start() }
}

/** Undoes [freshComms]: stops the comms and leaves no device id or settings for the next test. */
fun MassApplication.endComms() {
    commsThread.stop()
    Utils.cachedImei = null
    clearStores()
}

/** Empties the process-wide config and vehicle-type stores (Room refuses this on the main thread). */
fun MassApplication.clearStores() = thread {
    CommonDatabase.get(this).clearAllTables()
    MassDataBase.getInstance(this).vehicleTypeDao().clearVehicleTypes()
}.join()
