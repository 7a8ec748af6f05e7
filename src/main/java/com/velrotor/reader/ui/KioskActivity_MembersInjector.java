/*
 * Fills the dependency fields of a KioskActivity from six javax.inject providers, in the manner of
 * a Dagger MembersInjector. The providers are stored at construction, and nothing is resolved
 * until injectMembers runs. That method first fills the base-activity fields through
 * BaseKtActivity_MembersInjector, then the activity's own teaserRepository and audioRepository
 * fields. The static inject helpers can also be called on their own to set a single field.
 */
package com.velrotor.reader.ui;

import com.velrotor.reader.base.AppResources;
import com.velrotor.reader.base.BaseKtActivity_MembersInjector;
import com.velrotor.reader.base.audio.AudioPlayerHelper;
import com.velrotor.reader.base.audio.AudioRepository;
import com.velrotor.reader.base.di.factory.ViewModelFactory;
import com.velrotor.reader.base.network.repository.TeaserRepository;
import com.velrotor.reader.base.preferences.AppPrefs;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class KioskActivity_MembersInjector implements MembersInjector<KioskActivity> {
  /**
   * Providers are kept unresolved, so each injectMembers call asks them for values at that moment.
   */
  private final Provider<ViewModelFactory> viewModelFactoryProvider;

  private final Provider<AppResources> appResourcesProvider;

  private final Provider<AppPrefs> appPrefsProvider;

  private final Provider<AudioPlayerHelper> audioPlayerHelperProvider;

  private final Provider<AudioRepository> audioRepositoryProvider;

  private final Provider<TeaserRepository> teaserRepositoryProvider;

  public KioskActivity_MembersInjector(Provider<ViewModelFactory> viewModelFactoryProvider,
      Provider<AppResources> appResourcesProvider, Provider<AppPrefs> appPrefsProvider,
      Provider<AudioPlayerHelper> audioPlayerHelperProvider,
      Provider<AudioRepository> audioRepositoryProvider,
      Provider<TeaserRepository> teaserRepositoryProvider) {
    this.viewModelFactoryProvider = viewModelFactoryProvider;
    this.appResourcesProvider = appResourcesProvider;
    this.appPrefsProvider = appPrefsProvider;
    this.audioPlayerHelperProvider = audioPlayerHelperProvider;
    this.audioRepositoryProvider = audioRepositoryProvider;
    this.teaserRepositoryProvider = teaserRepositoryProvider;
  }

  /**
   * Static factory that passes the six providers, in the same order, to the constructor.
   */
  public static MembersInjector<KioskActivity> create(
      Provider<ViewModelFactory> viewModelFactoryProvider, Provider<AppResources> appResourcesProvider,
      Provider<AppPrefs> appPrefsProvider, Provider<AudioPlayerHelper> audioPlayerHelperProvider,
      Provider<AudioRepository> audioRepositoryProvider,
      Provider<TeaserRepository> teaserRepositoryProvider) {
    return new KioskActivity_MembersInjector(viewModelFactoryProvider, appResourcesProvider, appPrefsProvider, audioPlayerHelperProvider, audioRepositoryProvider, teaserRepositoryProvider);
  }

  /**
   * Base-class fields are set first and the KioskActivity fields after, so the subclass's own
   * assignments are the last ones made.
   */
  @Override
  public void injectMembers(KioskActivity instance) {
    BaseKtActivity_MembersInjector.injectViewModelFactory(instance, viewModelFactoryProvider.get());
    BaseKtActivity_MembersInjector.injectAppResources(instance, appResourcesProvider.get());
    BaseKtActivity_MembersInjector.injectAppPrefs(instance, appPrefsProvider.get());
    BaseKtActivity_MembersInjector.injectAudioPlayerHelper(instance, audioPlayerHelperProvider.get());
    BaseKtActivity_MembersInjector.injectAudioRepository(instance, audioRepositoryProvider.get());
    injectTeaserRepository(instance, teaserRepositoryProvider.get());
    // The audio repository provider is queried a second time here, separately from the base-class
    // injection above; whether both fields receive one shared instance depends on how that
    // provider is scoped.
    injectAudioRepository(instance, audioRepositoryProvider.get());
  }

  /**
   * Writes the field directly, so KioskActivity's teaserRepository must be visible within this
   * package, not private.
   */
  public static void injectTeaserRepository(KioskActivity instance,
      TeaserRepository teaserRepository) {
    instance.teaserRepository = teaserRepository;
  }

  public static void injectAudioRepository(KioskActivity instance,
      AudioRepository audioRepository) {
    instance.audioRepository = audioRepository;
  }
}
