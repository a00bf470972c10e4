/*
 * Supplies the MassDataBase for injection: get() pulls the Application from its provider and hands
 * it to the module's database method. The static helper rejects a null result with a
 * NullPointerException carrying the message shown. Nothing is stored between calls, so every get()
 * reaches the module again.
 */
package com.galritro.apac.massmanagement.di;

import android.app.Application;

import com.galritro.apac.massmanagement.db.MassDataBase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RoomModule_ProvideMassDatabase$MassManagement_1_6_7_d06f11cc4_releaseFactory implements Factory<MassDataBase> {
  private final RoomModule module;

  private final Provider<Application> applicationProvider;

  public RoomModule_ProvideMassDatabase$MassManagement_1_6_7_d06f11cc4_releaseFactory(
      RoomModule module, Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public MassDataBase get() {
    return provideMassDatabase$MassManagement_1_6_7_d06f11cc4_release(module, applicationProvider.get());
  }

  public static RoomModule_ProvideMassDatabase$MassManagement_1_6_7_d06f11cc4_releaseFactory create(
      RoomModule module, Provider<Application> applicationProvider) {
    return new RoomModule_ProvideMassDatabase$MassManagement_1_6_7_d06f11cc4_releaseFactory(module, applicationProvider);
  }

  // Static so a caller holding a module and an Application can build the database without a
  // factory instance; a null from the module throws here.
  public static MassDataBase provideMassDatabase$MassManagement_1_6_7_d06f11cc4_release(
      RoomModule instance, Application application) {
    return Preconditions.checkNotNull(instance.provideMassDatabase$MassManagement_1_6_7_d06f11cc4_release(application), "Cannot return null from a non-@Nullable @Provides method");
  }
}
