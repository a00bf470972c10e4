/*
 * Supplies a Context for injection by taking the Application from its provider and passing it to
 * the module's context method. The static helper throws a NullPointerException if that method
 * returns null. get() repeats this on every call and caches nothing here.
 */
package com.galritro.apac.massmanagement.di;

import android.app.Application;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RoomModule_ProvideContext$MassManagement_1_6_7_d06f11cc4_releaseFactory implements Factory<Context> {
  private final RoomModule module;

  private final Provider<Application> applicationProvider;

  public RoomModule_ProvideContext$MassManagement_1_6_7_d06f11cc4_releaseFactory(RoomModule module,
      Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  // Each call fetches a fresh value from applicationProvider before asking the module, so any
  // scoping comes from that provider, not from this class.
  @Override
  public Context get() {
    return provideContext$MassManagement_1_6_7_d06f11cc4_release(module, applicationProvider.get());
  }

  public static RoomModule_ProvideContext$MassManagement_1_6_7_d06f11cc4_releaseFactory create(
      RoomModule module, Provider<Application> applicationProvider) {
    return new RoomModule_ProvideContext$MassManagement_1_6_7_d06f11cc4_releaseFactory(module, applicationProvider);
  }

  public static Context provideContext$MassManagement_1_6_7_d06f11cc4_release(RoomModule instance,
      Application application) {
    return Preconditions.checkNotNull(instance.provideContext$MassManagement_1_6_7_d06f11cc4_release(application), "Cannot return null from a non-@Nullable @Provides method");
  }
}
