/*
 * Sets the viewModelFactory field of a FragmentMassManagement from a provider of
 * ViewModelProvider.Factory; create and the constructor only store the provider, and nothing is
 * fetched until injectMembers runs.
 */
package com.galritro.apac.massmanagement.ui;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FragmentMassManagement_MembersInjector implements MembersInjector<FragmentMassManagement> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public FragmentMassManagement_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<FragmentMassManagement> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new FragmentMassManagement_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(FragmentMassManagement instance) {
    // The provider is queried here rather than at construction, so a factory is obtained anew for
    // each injection unless the provider itself caches it.
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(FragmentMassManagement instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
