/*
 * Application class that sets up shared objects at startup. attachBaseContext installs MultiDex.
 * onCreate then builds the Dagger component from the application and Room modules and creates the
 * settings. It starts a comms thread on the mass repository and calls createVehicleChangeListener
 * and detectRegionAndReconnect.
 */
package com.galritro.apac.massmanagement

import android.content.Context

import androidx.multidex.MultiDex

import com.galritro.apac.common.application.BaseApplication
import com.galritro.apac.common.net.CommsThread
import com.galritro.apac.massmanagement.di.RoomModule
import com.galritro.apac.massmanagement.util.MassSettings
import com.galritro.apac.pretrip.di.ApplicationComponent
import com.galritro.apac.pretrip.di.ApplicationModule
import com.galritro.apac.pretrip.di.DaggerApplicationComponent

class MassApplication : BaseApplication() {
    /**
     * Set only in onCreate; reading it before that throws UninitializedPropertyAccessException.
     */
    lateinit var applicationComponent: ApplicationComponent
        private set
    lateinit var massSettings: MassSettings
        private set

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        applicationComponent = DaggerApplicationComponent
            .builder()
            .applicationModule(ApplicationModule(this))
            .roomModule(RoomModule(this))
            .build()

        massSettings = MassSettings(this)

        // The component must be built first. The same repository instance goes to both the comms
        // thread and the vehicle listener.
        val massRepo = applicationComponent.massRepo

        commsThread = CommsThread(this, massRepo)
        commsThread.start()

        createVehicleChangeListener(massRepo)
        detectRegionAndReconnect()
    }
}
