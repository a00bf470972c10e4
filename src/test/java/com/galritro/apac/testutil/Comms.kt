package com.galritro.apac.testutil

import android.accounts.AccountManager
import android.provider.Settings
import com.galritro.apac.common.db.CommonDatabase
import com.galritro.apac.common.device.Utils
import com.galritro.apac.common.net.CommonNotify
import com.galritro.apac.common.net.CommsThread
import com.galritro.apac.massmanagement.MassApplication
import com.galritro.apac.massmanagement.db.MassDataBase
import stubs.backend.Backend
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Ends this CommsThread and its broker connection. A Robolectric app outlives its test, so its
 * comms must stop or they would go on taking messages meant for a later test. (Named so that
 * Thread.stop() does not shadow it: that one kills the thread and leaves the connection consuming.)
 */
fun CommsThread.quit() {
    // handler is set only once the thread's looper runs; quitting earlier would miss it.
    waitFor(30) { handler != null }
    handler?.looper?.quit()
    join(30_000)
    // Aborting the connection stops it consuming. A failure, such as an already closed connection,
    // is ignored.
    runCatching { consumeChannel.connection.abort() }
}

/**
 * Restarts the app's comms as MassApplication starts them, under a device id of this test's own
 * (the device id is cached for the whole JVM and kept in the internal account), so the replies to
 * this test's requests come to it. The comms of every earlier test's app stop too, or they would
 * store the replies that a later stand-in gives to their queued requests; start the stand-in after
 * this. The config store, the vehicle-type store and the publisher are process-wide: they start empty.
 */
fun MassApplication.freshComms() {
    // Every CommsThread in the JVM, including those of earlier tests' apps.
    Thread.getAllStackTraces().keys.filterIsInstance<CommsThread>().forEach { it.quit() }
    CommonNotify.publisher = null
    clearStores()
    // A new ANDROID_ID, together with the cleared cache and removed internal account below, gives
    // this test a device id of its own.
    Settings.Secure.putString(contentResolver, Settings.Secure.ANDROID_ID, "test-" + UUID.randomUUID())
    Utils.cachedImei = null
    AccountManager.get(this).run { getAccountsByType("com.tnau.internal").forEach { removeAccountExplicitly(it) } }
    commsThread = CommsThread(this, applicationComponent.massRepo).apply { start() }
}

/** Waits until this device's REG and CONFIG have reached [backend] and the settings of its reply are stored. */
fun MassApplication.awaitSettings(backend: Backend) = waitFor(60) {
    // Stored registration states show that the CONFIG reply has been applied.
    listOf("REG", "CONFIG").all { backend.received(it, Utils(this).deviceImei()).isNotEmpty() } &&
        Utils(this).registrationStates() != null
}

/** Undoes [freshComms]: stops the comms and leaves no device id or settings for the next test. */
fun MassApplication.endComms() {
    commsThread.quit()
    Utils.cachedImei = null
    clearStores()
}

/** Empties the process-wide config and vehicle-type stores (Room refuses this on the main thread). */
fun MassApplication.clearStores() = thread {
    CommonDatabase.get(this).clearAllTables()
    MassDataBase.getInstance(this).vehicleTypeDao().clearVehicleTypes()
}.join()
