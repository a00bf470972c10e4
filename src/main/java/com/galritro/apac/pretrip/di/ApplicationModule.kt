/*
 * Gives Dagger the one MassApplication passed in, under its own type and under Application.
 */
package com.galritro.apac.pretrip.di

import android.app.Application
import com.galritro.apac.massmanagement.MassApplication
import dagger.Module
import dagger.Provides

@Module
class ApplicationModule(val application: MassApplication) {

    @Provides
    internal fun providePreTripApplication(): MassApplication = application

    @Provides
    internal fun provideApplication(): Application = application
}
