/*
 * Supplies a VehicleTypeDao by taking a MassDataBase from its provider and passing it to the
 * module's vehicle-type DAO method, the same shape as the history-DAO factory. A null DAO from the
 * module is turned into a NullPointerException by the static helper.
 */
package com.galritro.apac.massmanagement.di;

import com.galritro.apac.massmanagement.db.MassDataBase;
import com.galritro.apac.massmanagement.db.dao.VehicleTypeDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RoomModule_ProvideVehicleTypeDao$MassManagement_1_6_7_d06f11cc4_releaseFactory implements Factory<VehicleTypeDao> {
  private final RoomModule module;

  private final Provider<MassDataBase> dataBaseProvider;

  public RoomModule_ProvideVehicleTypeDao$MassManagement_1_6_7_d06f11cc4_releaseFactory(
      RoomModule module, Provider<MassDataBase> dataBaseProvider) {
    this.module = module;
    this.dataBaseProvider = dataBaseProvider;
  }

  // Nothing is cached here; every call resolves the database and asks the module again.
  @Override
  public VehicleTypeDao get() {
    return provideVehicleTypeDao$MassManagement_1_6_7_d06f11cc4_release(module, dataBaseProvider.get());
  }

  public static RoomModule_ProvideVehicleTypeDao$MassManagement_1_6_7_d06f11cc4_releaseFactory create(
      RoomModule module, Provider<MassDataBase> dataBaseProvider) {
    return new RoomModule_ProvideVehicleTypeDao$MassManagement_1_6_7_d06f11cc4_releaseFactory(module, dataBaseProvider);
  }

  // Static so code already holding a module and a database can get the DAO directly, with the same
  // null check that get() goes through.
  public static VehicleTypeDao provideVehicleTypeDao$MassManagement_1_6_7_d06f11cc4_release(
      RoomModule instance, MassDataBase dataBase) {
    return Preconditions.checkNotNull(instance.provideVehicleTypeDao$MassManagement_1_6_7_d06f11cc4_release(dataBase), "Cannot return null from a non-@Nullable @Provides method");
  }
}
