/*
 * Wires the application's object graph: a Builder collects an ApplicationModule and a RoomModule,
 * and the constructor links providers so the Application feeds the database and a context, the
 * database feeds two DAOs, those DAOs and the context feed MassRepo, and MassRepo feeds the
 * ViewModelProvider.Factory. The inject methods then write that factory into ActivityMain and two
 * fragments, while getMassRepo and application expose graph objects to other callers. Every
 * provider except the Application one is wrapped in DoubleCheck, so each of those objects is built
 * at most once per component and then shared.
 */
package com.galritro.apac.pretrip.di;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

import com.galritro.apac.massmanagement.db.MassDataBase;
import com.galritro.apac.massmanagement.db.dao.MassHistoryDao;
import com.galritro.apac.massmanagement.db.dao.VehicleTypeDao;
import com.galritro.apac.massmanagement.di.RoomModule;
import com.galritro.apac.massmanagement.di.RoomModule_ProvideContext$MassManagement_1_6_7_d06f11cc4_releaseFactory;
import com.galritro.apac.massmanagement.di.RoomModule_ProvideMassDatabase$MassManagement_1_6_7_d06f11cc4_releaseFactory;
import com.galritro.apac.massmanagement.di.RoomModule_ProvideMassHistoryDao$MassManagement_1_6_7_d06f11cc4_releaseFactory;
import com.galritro.apac.massmanagement.di.RoomModule_ProvideMassRepo$MassManagement_1_6_7_d06f11cc4_releaseFactory;
import com.galritro.apac.massmanagement.di.RoomModule_ProvideVehicleTypeDao$MassManagement_1_6_7_d06f11cc4_releaseFactory;
import com.galritro.apac.massmanagement.di.RoomModule_ProvideViewModelFactory$MassManagement_1_6_7_d06f11cc4_releaseFactory;
import com.galritro.apac.massmanagement.repo.MassRepo;
import com.galritro.apac.massmanagement.ui.ActivityMain;
import com.galritro.apac.massmanagement.ui.ActivityMain_MembersInjector;
import com.galritro.apac.massmanagement.ui.FragmentHistory;
import com.galritro.apac.massmanagement.ui.FragmentHistory_MembersInjector;
import com.galritro.apac.massmanagement.ui.FragmentMassManagement;
import com.galritro.apac.massmanagement.ui.FragmentMassManagement_MembersInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerApplicationComponent implements ApplicationComponent {
  /**
   * Kept separately from the providers because application() calls the module directly instead of
   * going through a provider.
   */
  private final ApplicationModule applicationModule;

  /**
   * Not cached: each get reaches the module method again. The database and context providers built
   * on it are cached, so each of them reads it only once.
   */
  private Provider<Application> provideApplication$MassManagement_1_6_7_d06f11cc4_releaseProvider;

  private Provider<MassDataBase> provideMassDatabase$MassManagement_1_6_7_d06f11cc4_releaseProvider;

  private Provider<MassHistoryDao> provideMassHistoryDao$MassManagement_1_6_7_d06f11cc4_releaseProvider;

  private Provider<VehicleTypeDao> provideVehicleTypeDao$MassManagement_1_6_7_d06f11cc4_releaseProvider;

  private Provider<Context> provideContext$MassManagement_1_6_7_d06f11cc4_releaseProvider;

  private Provider<MassRepo> provideMassRepo$MassManagement_1_6_7_d06f11cc4_releaseProvider;

  private Provider<ViewModelProvider.Factory> provideViewModelFactory$MassManagement_1_6_7_d06f11cc4_releaseProvider;

  private DaggerApplicationComponent(ApplicationModule applicationModuleParam,
      RoomModule roomModuleParam) {
    this.applicationModule = applicationModuleParam;
    initialize(applicationModuleParam, roomModuleParam);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * The order of assignments matters: each factory captures the provider fields it depends on when
   * it is created, so a field read before it is set would be passed as null. For example, the
   * MassRepo line needs both DAO providers and the context provider already assigned.
   */
  private void initialize(final ApplicationModule applicationModuleParam,
      final RoomModule roomModuleParam) {
    this.provideApplication$MassManagement_1_6_7_d06f11cc4_releaseProvider = ApplicationModule_ProvideApplication$MassManagement_1_6_7_d06f11cc4_releaseFactory.create(applicationModuleParam);
    // DoubleCheck.provider makes the first get build the database and every later get return that
    // same instance, so both DAO providers share one database.
    this.provideMassDatabase$MassManagement_1_6_7_d06f11cc4_releaseProvider = DoubleCheck.provider(RoomModule_ProvideMassDatabase$MassManagement_1_6_7_d06f11cc4_releaseFactory.create(roomModuleParam, provideApplication$MassManagement_1_6_7_d06f11cc4_releaseProvider));
    this.provideMassHistoryDao$MassManagement_1_6_7_d06f11cc4_releaseProvider = DoubleCheck.provider(RoomModule_ProvideMassHistoryDao$MassManagement_1_6_7_d06f11cc4_releaseFactory.create(roomModuleParam, provideMassDatabase$MassManagement_1_6_7_d06f11cc4_releaseProvider));
    this.provideVehicleTypeDao$MassManagement_1_6_7_d06f11cc4_releaseProvider = DoubleCheck.provider(RoomModule_ProvideVehicleTypeDao$MassManagement_1_6_7_d06f11cc4_releaseFactory.create(roomModuleParam, provideMassDatabase$MassManagement_1_6_7_d06f11cc4_releaseProvider));
    this.provideContext$MassManagement_1_6_7_d06f11cc4_releaseProvider = DoubleCheck.provider(RoomModule_ProvideContext$MassManagement_1_6_7_d06f11cc4_releaseFactory.create(roomModuleParam, provideApplication$MassManagement_1_6_7_d06f11cc4_releaseProvider));
    // MassRepo depends on three providers at once; because all of them are cached, the repository
    // built here is the same one getMassRepo hands out.
    this.provideMassRepo$MassManagement_1_6_7_d06f11cc4_releaseProvider = DoubleCheck.provider(RoomModule_ProvideMassRepo$MassManagement_1_6_7_d06f11cc4_releaseFactory.create(roomModuleParam, provideMassHistoryDao$MassManagement_1_6_7_d06f11cc4_releaseProvider, provideVehicleTypeDao$MassManagement_1_6_7_d06f11cc4_releaseProvider, provideContext$MassManagement_1_6_7_d06f11cc4_releaseProvider));
    // Since this provider is cached, ActivityMain, FragmentMassManagement and FragmentHistory all
    // receive one shared factory instance.
    this.provideViewModelFactory$MassManagement_1_6_7_d06f11cc4_releaseProvider = DoubleCheck.provider(RoomModule_ProvideViewModelFactory$MassManagement_1_6_7_d06f11cc4_releaseFactory.create(roomModuleParam, provideMassRepo$MassManagement_1_6_7_d06f11cc4_releaseProvider));
  }

  @Override
  public void inject(ActivityMain target) {
    injectActivityMain(target);
  }

  @Override
  public void inject(FragmentMassManagement target) {
    injectFragmentMassManagement(target);
  }

  @Override
  public void inject(FragmentHistory target) {
    injectFragmentHistory(target);
  }

  @Override
  public Application application() {
    // Goes straight to the module rather than the stored provider, calling its method anew each
    // time and throwing if it returns null.
    return ApplicationModule_ProvideApplication$MassManagement_1_6_7_d06f11cc4_releaseFactory.provideApplication$MassManagement_1_6_7_d06f11cc4_release(applicationModule);
  }

  @Override
  public MassRepo getMassRepo() {
    return provideMassRepo$MassManagement_1_6_7_d06f11cc4_releaseProvider.get();
  }

  /**
   * Each inject helper sets only the viewModelFactory field, using the static injector method with
   * the cached factory, so injecting the same target again assigns the same object.
   */
  private ActivityMain injectActivityMain(ActivityMain instance) {
    ActivityMain_MembersInjector.injectViewModelFactory(instance, provideViewModelFactory$MassManagement_1_6_7_d06f11cc4_releaseProvider.get());
    return instance;
  }

  private FragmentMassManagement injectFragmentMassManagement(FragmentMassManagement instance) {
    FragmentMassManagement_MembersInjector.injectViewModelFactory(instance, provideViewModelFactory$MassManagement_1_6_7_d06f11cc4_releaseProvider.get());
    return instance;
  }

  private FragmentHistory injectFragmentHistory(FragmentHistory instance) {
    FragmentHistory_MembersInjector.injectViewModelFactory(instance, provideViewModelFactory$MassManagement_1_6_7_d06f11cc4_releaseProvider.get());
    return instance;
  }

  /**
   * Collects both modules before building; each setter rejects null at once, so a missing module
   * can only come from a setter that was never called.
   */
  public static final class Builder {
    private ApplicationModule applicationModule;

    private RoomModule roomModule;

    private Builder() {
    }

    public Builder applicationModule(ApplicationModule applicationModule) {
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }

    public Builder roomModule(RoomModule roomModule) {
      this.roomModule = Preconditions.checkNotNull(roomModule);
      return this;
    }

    /**
     * checkBuilderRequirement fails if either module was never set, so a component cannot be made
     * with a null module.
     */
    public ApplicationComponent build() {
      Preconditions.checkBuilderRequirement(applicationModule, ApplicationModule.class);
      Preconditions.checkBuilderRequirement(roomModule, RoomModule.class);
      return new DaggerApplicationComponent(applicationModule, roomModule);
    }
  }
}
