/*
 * Kiosk screen that adds two injected fields to BaseKtActivity's.
 */
package com.velrotor.reader.ui;

import com.velrotor.reader.base.BaseKtActivity;
import com.velrotor.reader.base.audio.AudioRepository;
import com.velrotor.reader.base.network.repository.TeaserRepository;

import javax.inject.Inject;

/**
 * The kiosk screen. It keeps an audio repository of its own beside the base class's.
 */
public class KioskActivity extends BaseKtActivity {

    @Inject
    TeaserRepository teaserRepository;

    /**
     * Hides the base's public field of the same name: code here reads this one and BaseKtActivity
     * reads its own.
     */
    @Inject
    AudioRepository audioRepository;
}
