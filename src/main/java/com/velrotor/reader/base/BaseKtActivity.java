/*
 * Base activity whose five public fields are assigned after construction by
 * BaseKtActivity_MembersInjector's static methods; they are null until that happens.
 */
package com.velrotor.reader.base;

import android.app.Activity;

import com.velrotor.reader.base.audio.AudioPlayerHelper;
import com.velrotor.reader.base.audio.AudioRepository;
import com.velrotor.reader.base.di.factory.ViewModelFactory;
import com.velrotor.reader.base.preferences.AppPrefs;

import javax.inject.Inject;

/**
 * Base of the reader's activities, with the members that every screen gets injected.
 */
public class BaseKtActivity extends Activity {

    @Inject
    public ViewModelFactory viewModelFactory;

    @Inject
    public AppResources appResources;

    @Inject
    public AppPrefs appPrefs;

    @Inject
    public AudioPlayerHelper audioPlayerHelper;

    /**
     * KioskActivity declares a field of this name that hides this one in its own code, so each
     * field is injected on its own.
     */
    @Inject
    public AudioRepository audioRepository;
}
