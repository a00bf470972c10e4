/*
 * Supplies a ViewModelProvider.Factory by pulling a MassRepo from its provider and handing it to
 * the module's view-model factory method, so it sits after the repository chain. A null result
 * from the module raises a NullPointerException with the message in the helper. get() keeps no
 * result, so every call resolves the repository again.
 */
package com.galritro.apac.massmanagement.di;

import androidx.lifecycle.ViewModelProvider;

import com.galritro.apac.massmanagement.repo.MassRepo;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RoomModule_ProvideViewModelFactory$MassManagement_1_6_7_d06f11cc4_releaseFactory implements Factory<ViewModelProvider.Factory> {
  private final RoomModule module;

  private final Provider<MassRepo> massRepoProvider;

  public RoomModule_ProvideViewModelFactory$MassManagement_1_6_7_d06f11cc4_releaseFactory(
      RoomModule module, Provider<MassRepo> massRepoProvider) {
    this.module = module;
    this.massRepoProvider = massRepoProvider;
  }

  // Resolving massRepoProvider here pulls in the DAO and context providers behind it whenever that
  // provider builds a new repository.
  @Override
  public ViewModelProvider.Factory get() {
    return provideViewModelFactory$MassManagement_1_6_7_d06f11cc4_release(module, massRepoProvider.get());
  }

  public static RoomModule_ProvideViewModelFactory$MassManagement_1_6_7_d06f11cc4_releaseFactory create(
      RoomModule module, Provider<MassRepo> massRepoProvider) {
    return new RoomModule_ProvideViewModelFactory$MassManagement_1_6_7_d06f11cc4_releaseFactory(module, massRepoProvider);
  }

  public static ViewModelProvider.Factory provideViewModelFactory$MassManagement_1_6_7_d06f11cc4_release(
      RoomModule instance, MassRepo massRepo) {
    return Preconditions.checkNotNull(instance.provideViewModelFactory$MassManagement_1_6_7_d06f11cc4_release(massRepo), "Cannot return null from a non-@Nullable @Provides method");
  }
}
