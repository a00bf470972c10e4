/*
 * Initialises app-wide pieces on startup: Joda time zone data, a debug Timber tree, and one AppGps
 * that begins GPS listening. Two helpers then run work off the main thread. A vehicle change
 * broadcast triggers a config request, and a region check stores a changed region and posts a
 * reconnect to the comms thread. commsThread is lateinit and must be assigned before
 * detectRegionAndReconnect's thread reads it, or that read throws.
 */
package com.galritro.apac.common.application

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.galritro.apac.common.authentication.TNUserManager
import com.galritro.apac.common.gps.AppGps
import com.galritro.apac.common.login.TN_ACTION
import com.galritro.apac.common.login.TN_ACTION_INFO
import com.galritro.apac.common.login.TN_ACTION_VEHICLE_UPDATED
import com.galritro.apac.common.net.CommsNotify
import com.galritro.apac.common.net.CommsThread
import com.galritro.apac.common.region.RegionUtils
import net.danlew.android.joda.JodaTimeAndroid
import timber.log.Timber
import kotlin.concurrent.thread

open class BaseApplication : Application() {

    lateinit var commsThread: CommsThread
    private lateinit var appGps: AppGps

    override fun onCreate() {
        super.onCreate()
        JodaTimeAndroid.init(this)
        // Checking the count first keeps a second DebugTree from being planted, so each log line
        // is not printed twice.
        if (Timber.treeCount() == 0) Timber.plant(Timber.DebugTree())
        appGps = AppGps(this)
    }

    fun getAppGPS(): AppGps = appGps

    /**
     * Asks the back end for config again whenever the selected vehicle changes.
     */
    fun createVehicleChangeListener(repo: CommsNotify) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.getStringExtra(TN_ACTION_INFO) == TN_ACTION_VEHICLE_UPDATED) {
                    // Off the main thread: building the request reads the config store.
                    thread { repo.requestConfig() }
                }
            }
        }
        // The flag argument exists only from API 33, so older versions use the overload without
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, IntentFilter(TN_ACTION), Context.RECEIVER_EXPORTED)
        else
            registerReceiver(receiver, IntentFilter(TN_ACTION))
    }

    /**
     * Detects the region in the background; when it differs from the stored one, stores it and
     * reconnects comms.
     */
    fun detectRegionAndReconnect() {
        thread {
            val stored = TNUserManager.getRegion(this, false)
            val (source, region) = RegionUtils.detectRegion(this)
            if (region != stored) {
                Timber.i("Region changed from '%s' to %s (%s)", stored, region, source)
                TNUserManager.updateRegion(this, source, region)
                // When handler is null the reconnect message is skipped, although the new region
                // has already been stored.
                commsThread.handler?.sendEmptyMessage(CommsThread.RECONNECT)
            }
        }
    }
}
