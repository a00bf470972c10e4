/*
 * Wraps ApplicationModule's MassApplication-providing method as a Factory. Construction only
 * stores the module; each get forwards to the static method, which calls the module anew every
 * time, so any sharing of the result rests with the module itself.
 */
package com.galritro.apac.pretrip.di;

import com.galritro.apac.massmanagement.MassApplication;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvidePreTripApplication$MassManagement_1_6_7_d06f11cc4_releaseFactory implements Factory<MassApplication> {
  private final ApplicationModule module;

  public ApplicationModule_ProvidePreTripApplication$MassManagement_1_6_7_d06f11cc4_releaseFactory(
      ApplicationModule module) {
    this.module = module;
  }

  @Override
  public MassApplication get() {
    return providePreTripApplication$MassManagement_1_6_7_d06f11cc4_release(module);
  }

  public static ApplicationModule_ProvidePreTripApplication$MassManagement_1_6_7_d06f11cc4_releaseFactory create(
      ApplicationModule module) {
    return new ApplicationModule_ProvidePreTripApplication$MassManagement_1_6_7_d06f11cc4_releaseFactory(module);
  }

  public static MassApplication providePreTripApplication$MassManagement_1_6_7_d06f11cc4_release(
      ApplicationModule instance) {
    // A null from the module is turned into a NullPointerException with this message rather than
    // being passed on to whatever requested the MassApplication.
    return Preconditions.checkNotNull(instance.providePreTripApplication$MassManagement_1_6_7_d06f11cc4_release(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
