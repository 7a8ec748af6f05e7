/*
 * Checks that injecting a KioskActivity fills both the base class's fields and its own, including
 * the two separate audioRepository fields.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import com.velrotor.reader.base.AppResources;
import com.velrotor.reader.base.BaseKtActivity;
import com.velrotor.reader.base.audio.AudioPlayerHelper;
import com.velrotor.reader.base.audio.AudioRepository;
import com.velrotor.reader.base.di.factory.ViewModelFactory;
import com.velrotor.reader.base.network.repository.TeaserRepository;
import com.velrotor.reader.base.preferences.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KioskActivityInjectionTest {

    @Test
    public void injectsBaseAndKioskMembers() {
        // get() without setup: the activity is built but not created, and its members are injected
        // by hand.
        KioskActivity activity = Robolectric.buildActivity(KioskActivity.class).get();
        // Each constructor reference makes a new object per call.
        KioskActivity_MembersInjector.create(ViewModelFactory::new, AppResources::new, AppPrefs::new,
                AudioPlayerHelper::new, AudioRepository::new, TeaserRepository::new).injectMembers(activity);

        BaseKtActivity base = activity;
        assertNotNull(base.viewModelFactory);
        assertNotNull(base.appResources);
        assertNotNull(base.appPrefs);
        assertNotNull(base.audioPlayerHelper);
        assertNotNull(activity.teaserRepository);
        assertNotNull(base.audioRepository);
        assertNotNull(activity.audioRepository);
        // Both audioRepository fields are filled, and not with one shared instance.
        assertNotSame(base.audioRepository, activity.audioRepository);
    }
}
