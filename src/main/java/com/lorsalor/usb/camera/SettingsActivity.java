package com.lorsalor.usb.camera;

import android.os.Bundle;

import ui.BaseActivity;

/**
 * Only sets the settings layout on top of BaseActivity's setup.
 */
public final class SettingsActivity extends BaseActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
    }
}
