/*
 * Dagger component that joins ApplicationModule and RoomModule into one singleton graph. It
 * exposes MassRepo and the Application, and fills the injected fields of the main activity and
 * both fragments.
 */
package com.galritro.apac.pretrip.di

import android.app.Application
import com.galritro.apac.massmanagement.di.RoomModule
import com.galritro.apac.massmanagement.repo.MassRepo
import com.galritro.apac.massmanagement.ui.ActivityMain
import com.galritro.apac.massmanagement.ui.FragmentHistory
import com.galritro.apac.massmanagement.ui.FragmentMassManagement
import dagger.Component
import javax.inject.Singleton

@Singleton

@Component(
    modules = [
        ApplicationModule::class, RoomModule::class
    ]
)
interface ApplicationComponent {

    val massRepo: MassRepo

    //Allows access to application context
    fun application(): Application

    /**
     * Each class must call its inject method before reading its injected fields.
     */
    fun inject(activity: ActivityMain)
    fun inject(fragment: FragmentMassManagement)
    fun inject(fragment: FragmentHistory)

}
