/*
 * Builds CustomViewModelFactory objects from a MassRepo provider: get fetches a repository and
 * constructs a new factory on every call, while newInstance does the same from a repository the
 * caller already holds.
 */
package com.galritro.apac.massmanagement.viewmodel;

import com.galritro.apac.massmanagement.repo.MassRepo;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CustomViewModelFactory_Factory implements Factory<CustomViewModelFactory> {
  private final Provider<MassRepo> massRepoProvider;

  public CustomViewModelFactory_Factory(Provider<MassRepo> massRepoProvider) {
    this.massRepoProvider = massRepoProvider;
  }

  @Override
  public CustomViewModelFactory get() {
    // No caching here; a caller wanting one shared instance must wrap this factory.
    return new CustomViewModelFactory(massRepoProvider.get());
  }

  public static CustomViewModelFactory_Factory create(Provider<MassRepo> massRepoProvider) {
    return new CustomViewModelFactory_Factory(massRepoProvider);
  }

  public static CustomViewModelFactory newInstance(MassRepo massRepo) {
    return new CustomViewModelFactory(massRepo);
  }
}
