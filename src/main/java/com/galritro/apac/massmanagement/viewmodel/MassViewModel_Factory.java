/*
 * Creates MassViewModel objects: get asks the MassRepo provider for a repository and builds a
 * fresh view model on each call, and newInstance skips the provider for a caller that already has
 * the repository.
 */
package com.galritro.apac.massmanagement.viewmodel;

import com.galritro.apac.massmanagement.repo.MassRepo;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MassViewModel_Factory implements Factory<MassViewModel> {
  private final Provider<MassRepo> massRepoProvider;

  public MassViewModel_Factory(Provider<MassRepo> massRepoProvider) {
    this.massRepoProvider = massRepoProvider;
  }

  @Override
  public MassViewModel get() {
    return new MassViewModel(massRepoProvider.get());
  }

  public static MassViewModel_Factory create(Provider<MassRepo> massRepoProvider) {
    return new MassViewModel_Factory(massRepoProvider);
  }

  public static MassViewModel newInstance(MassRepo massRepo) {
    return new MassViewModel(massRepo);
  }
}
