/*
 * Builds the MassRepo from three upstream values: a MassHistoryDao, a VehicleTypeDao and a
 * Context. Each comes from its own provider and is passed to the module's repository method. The
 * database chain and the Application chain both feed into it. The static helper throws a
 * NullPointerException if the module returns null. get() caches nothing, so scoping comes only
 * from the providers supplied to create.
 */
package com.galritro.apac.massmanagement.di;

import android.content.Context;

import com.galritro.apac.massmanagement.db.dao.MassHistoryDao;
import com.galritro.apac.massmanagement.db.dao.VehicleTypeDao;
import com.galritro.apac.massmanagement.repo.MassRepo;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RoomModule_ProvideMassRepo$MassManagement_1_6_7_d06f11cc4_releaseFactory implements Factory<MassRepo> {
  private final RoomModule module;

  private final Provider<MassHistoryDao> massHistoryDaoProvider;

  private final Provider<VehicleTypeDao> vehicleTypeDaoProvider;

  private final Provider<Context> contextProvider;

  public RoomModule_ProvideMassRepo$MassManagement_1_6_7_d06f11cc4_releaseFactory(
      RoomModule module, Provider<MassHistoryDao> massHistoryDaoProvider,
      Provider<VehicleTypeDao> vehicleTypeDaoProvider, Provider<Context> contextProvider) {
    this.module = module;
    this.massHistoryDaoProvider = massHistoryDaoProvider;
    this.vehicleTypeDaoProvider = vehicleTypeDaoProvider;
    this.contextProvider = contextProvider;
  }

  // Providers are read left to right: history DAO, then vehicle-type DAO, then context, matching
  // the module method's parameter order. An exception from any of them stops the ones after it and
  // the module call.
  @Override
  public MassRepo get() {
    return provideMassRepo$MassManagement_1_6_7_d06f11cc4_release(module, massHistoryDaoProvider.get(), vehicleTypeDaoProvider.get(), contextProvider.get());
  }

  public static RoomModule_ProvideMassRepo$MassManagement_1_6_7_d06f11cc4_releaseFactory create(
      RoomModule module, Provider<MassHistoryDao> massHistoryDaoProvider,
      Provider<VehicleTypeDao> vehicleTypeDaoProvider, Provider<Context> contextProvider) {
    return new RoomModule_ProvideMassRepo$MassManagement_1_6_7_d06f11cc4_releaseFactory(module, massHistoryDaoProvider, vehicleTypeDaoProvider, contextProvider);
  }

  public static MassRepo provideMassRepo$MassManagement_1_6_7_d06f11cc4_release(RoomModule instance,
      MassHistoryDao massHistoryDao, VehicleTypeDao vehicleTypeDao, Context context) {
    return Preconditions.checkNotNull(instance.provideMassRepo$MassManagement_1_6_7_d06f11cc4_release(massHistoryDao, vehicleTypeDao, context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
