/*
 * Creates MassRepo instances by calling its constructor directly with a history DAO, a
 * vehicle-type DAO and a Context, without going through a module method. get() reads all three
 * providers on each call and builds a new MassRepo every time. create and newInstance are static
 * entry points: one wires a factory from providers, the other builds a repository from values
 * already in hand.
 */
package com.galritro.apac.massmanagement.repo;

import android.content.Context;

import com.galritro.apac.massmanagement.db.dao.MassHistoryDao;
import com.galritro.apac.massmanagement.db.dao.VehicleTypeDao;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MassRepo_Factory implements Factory<MassRepo> {
  private final Provider<MassHistoryDao> massHistoryDaoProvider;

  private final Provider<VehicleTypeDao> vehicleTypeDaoProvider;

  private final Provider<Context> contextProvider;

  public MassRepo_Factory(Provider<MassHistoryDao> massHistoryDaoProvider,
      Provider<VehicleTypeDao> vehicleTypeDaoProvider, Provider<Context> contextProvider) {
    this.massHistoryDaoProvider = massHistoryDaoProvider;
    this.vehicleTypeDaoProvider = vehicleTypeDaoProvider;
    this.contextProvider = contextProvider;
  }

  // Each call yields a distinct MassRepo, since newInstance always uses new.
  @Override
  public MassRepo get() {
    return newInstance(massHistoryDaoProvider.get(), vehicleTypeDaoProvider.get(), contextProvider.get());
  }

  public static MassRepo_Factory create(Provider<MassHistoryDao> massHistoryDaoProvider,
      Provider<VehicleTypeDao> vehicleTypeDaoProvider, Provider<Context> contextProvider) {
    return new MassRepo_Factory(massHistoryDaoProvider, vehicleTypeDaoProvider, contextProvider);
  }

  // Argument order must match the MassRepo constructor: history DAO, then vehicle-type DAO, then
  // context.
  public static MassRepo newInstance(MassHistoryDao massHistoryDao, VehicleTypeDao vehicleTypeDao,
      Context context) {
    return new MassRepo(massHistoryDao, vehicleTypeDao, context);
  }
}
