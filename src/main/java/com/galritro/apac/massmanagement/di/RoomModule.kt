/*
 * Sets up the Dagger bindings for storage and view models. The database is opened once, when the
 * module is constructed. Its two DAOs are drawn from that instance and passed, with the
 * application Context, into MassRepo. The repository then backs the ViewModelProvider.Factory that
 * screens use. Every binding is @Singleton, so each object is built at most once per component.
 */
package com.galritro.apac.massmanagement.di

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import com.galritro.apac.massmanagement.db.MassDataBase
import com.galritro.apac.massmanagement.db.dao.MassHistoryDao
import com.galritro.apac.massmanagement.db.dao.VehicleTypeDao
import com.galritro.apac.massmanagement.repo.MassRepo
import com.galritro.apac.massmanagement.viewmodel.CustomViewModelFactory
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class RoomModule(application: Application) {

    /**
     * Opened eagerly in the constructor. The database and DAO providers below all return this same
     * instance.
     */
    private val massDataBase = MassDataBase.getInstance(application)

    @Provides
    @Singleton
    internal fun provideContext(application: Application) : Context {
        // The Application itself serves as the Context, so MassRepo gets an app-lifetime context.
        return application;
    }

    @Provides
    @Singleton
    internal fun provideMassDatabase(application: Application): MassDataBase {
        return massDataBase
    }

    @Provides
    @Singleton
    internal fun provideViewModelFactory(massRepo: MassRepo): ViewModelProvider.Factory {
        return CustomViewModelFactory(massRepo)
    }

    @Provides
    @Singleton
    internal fun provideMassHistoryDao(dataBase: MassDataBase): MassHistoryDao {
        return massDataBase.massHistoryDao()
    }

    @Provides
    @Singleton
    internal fun provideVehicleTypeDao(dataBase: MassDataBase): VehicleTypeDao {
        return massDataBase.vehicleTypeDao()
    }

    @Provides
    @Singleton
    internal fun provideMassRepo(massHistoryDao: MassHistoryDao,
                        vehicleTypeDao: VehicleTypeDao, context: Context): MassRepo {
        return MassRepo(massHistoryDao, vehicleTypeDao, context)
    }
}
