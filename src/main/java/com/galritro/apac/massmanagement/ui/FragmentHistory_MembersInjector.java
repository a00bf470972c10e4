/*
 * Supplies a FragmentHistory with its viewModelFactory field. The injector keeps only a provider
 * and asks it for a factory each time injectMembers runs, so whether fragments share one factory
 * depends on that provider. injectViewModelFactory does the plain field assignment and overwrites
 * any earlier value.
 */
package com.galritro.apac.massmanagement.ui;

import androidx.lifecycle.ViewModelProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FragmentHistory_MembersInjector implements MembersInjector<FragmentHistory> {
  private final Provider<ViewModelProvider.Factory> viewModelFactoryProvider;

  public FragmentHistory_MembersInjector(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
  }

  public static MembersInjector<FragmentHistory> create(
      Provider<ViewModelProvider.Factory> viewModelFactoryProvider) {
    return new FragmentHistory_MembersInjector(viewModelFactoryProvider);
  }

  @Override
  public void injectMembers(FragmentHistory instance) {
    injectViewModelFactory(instance, viewModelFactoryProvider.get());
  }

  public static void injectViewModelFactory(FragmentHistory instance,
      ViewModelProvider.Factory viewModelFactory) {
    instance.viewModelFactory = viewModelFactory;
  }
}
