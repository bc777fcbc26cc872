package com.lorsalor.usb.camera;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Only sets the settings layout on top of AppCompatActivity's setup.
 */
public final class SettingsActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
    }
}
