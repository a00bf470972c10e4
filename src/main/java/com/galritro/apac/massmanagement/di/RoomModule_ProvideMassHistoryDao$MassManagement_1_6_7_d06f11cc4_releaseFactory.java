/*
 * Supplies a MassHistoryDao by asking the database provider for a MassDataBase and passing it to
 * the module's DAO method, so this factory depends on whatever supplies the database. A null DAO
 * from the module becomes a NullPointerException instead of reaching the caller.
 */
package com.galritro.apac.massmanagement.di;

import com.galritro.apac.massmanagement.db.MassDataBase;
import com.galritro.apac.massmanagement.db.dao.MassHistoryDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RoomModule_ProvideMassHistoryDao$MassManagement_1_6_7_d06f11cc4_releaseFactory implements Factory<MassHistoryDao> {
  private final RoomModule module;

  // The Provider passed in here decides whether successive get() calls see the same database or a
  // new one.
  private final Provider<MassDataBase> dataBaseProvider;

  public RoomModule_ProvideMassHistoryDao$MassManagement_1_6_7_d06f11cc4_releaseFactory(
      RoomModule module, Provider<MassDataBase> dataBaseProvider) {
    this.module = module;
    this.dataBaseProvider = dataBaseProvider;
  }

  // The database is resolved first on every call; if dataBaseProvider throws, the module method is
  // never reached.
  @Override
  public MassHistoryDao get() {
    return provideMassHistoryDao$MassManagement_1_6_7_d06f11cc4_release(module, dataBaseProvider.get());
  }

  public static RoomModule_ProvideMassHistoryDao$MassManagement_1_6_7_d06f11cc4_releaseFactory create(
      RoomModule module, Provider<MassDataBase> dataBaseProvider) {
    return new RoomModule_ProvideMassHistoryDao$MassManagement_1_6_7_d06f11cc4_releaseFactory(module, dataBaseProvider);
  }

  public static MassHistoryDao provideMassHistoryDao$MassManagement_1_6_7_d06f11cc4_release(
      RoomModule instance, MassDataBase dataBase) {
    return Preconditions.checkNotNull(instance.provideMassHistoryDao$MassManagement_1_6_7_d06f11cc4_release(dataBase), "Cannot return null from a non-@Nullable @Provides method");
  }
}
