/*
 * Fills BaseKtActivity's injected fields, one static method per field; the methods are
 * independent, so they can run in any order, and each overwrites what its field held.
 */
package com.velrotor.reader.base;

import com.velrotor.reader.base.audio.AudioPlayerHelper;
import com.velrotor.reader.base.audio.AudioRepository;
import com.velrotor.reader.base.di.factory.ViewModelFactory;
import com.velrotor.reader.base.preferences.AppPrefs;

public final class BaseKtActivity_MembersInjector {
  /**
   * Private constructor: the class only holds static methods and is never instantiated.
   */
  private BaseKtActivity_MembersInjector() {
  }

  public static void injectViewModelFactory(BaseKtActivity instance,
      ViewModelFactory viewModelFactory) {
    // No null check: a null argument leaves the field null.
    instance.viewModelFactory = viewModelFactory;
  }

  public static void injectAppResources(BaseKtActivity instance, AppResources appResources) {
    instance.appResources = appResources;
  }

  public static void injectAppPrefs(BaseKtActivity instance, AppPrefs appPrefs) {
    instance.appPrefs = appPrefs;
  }

  public static void injectAudioPlayerHelper(BaseKtActivity instance,
      AudioPlayerHelper audioPlayerHelper) {
    instance.audioPlayerHelper = audioPlayerHelper;
  }

  public static void injectAudioRepository(BaseKtActivity instance,
      AudioRepository audioRepository) {
    instance.audioRepository = audioRepository;
  }
}
