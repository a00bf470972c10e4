/*
 * Exposes the Application returned by ApplicationModule as a Factory. get and the static provide
 * method both call the module's own method every time, with no caching, and reject a null result.
 */
package com.galritro.apac.pretrip.di;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ApplicationModule_ProvideApplication$MassManagement_1_6_7_d06f11cc4_releaseFactory implements Factory<Application> {
  private final ApplicationModule module;

  public ApplicationModule_ProvideApplication$MassManagement_1_6_7_d06f11cc4_releaseFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public Application get() {
    return provideApplication$MassManagement_1_6_7_d06f11cc4_release(module);
  }

  public static ApplicationModule_ProvideApplication$MassManagement_1_6_7_d06f11cc4_releaseFactory create(
      ApplicationModule module) {
    return new ApplicationModule_ProvideApplication$MassManagement_1_6_7_d06f11cc4_releaseFactory(module);
  }

  public static Application provideApplication$MassManagement_1_6_7_d06f11cc4_release(
      ApplicationModule instance) {
    // checkNotNull throws a NullPointerException carrying this message if the module hands back
    // null, so a missing Application fails at lookup instead of later inside a dependent.
    return Preconditions.checkNotNull(instance.provideApplication$MassManagement_1_6_7_d06f11cc4_release(), "Cannot return null from a non-@Nullable @Provides method");
  }
}
