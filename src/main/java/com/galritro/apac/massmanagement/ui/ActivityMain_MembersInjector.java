/*
 * Writes a ViewModelProvider.Factory into an ActivityMain's viewModelFactory field. injectMembers
 * pulls a factory from the held provider at call time and passes it to the static
 * injectViewModelFactory, which assigns the field directly. The component can also call that
 * static method itself and skip the provider.
 */
package com.galritro.apac.massmanagement.ui;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ActivityMain_MembersInjector implements MembersInjector<ActivityMain> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public ActivityMain_MembersInjector(Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<ActivityMain> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new ActivityMain_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(ActivityMain instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(ActivityMain instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
