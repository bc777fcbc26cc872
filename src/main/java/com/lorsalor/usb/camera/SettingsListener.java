/*
 * Serves SettingsFragment in two roles. As an activity-result callback, it passes the returned URI
 * to onStorageSelected: kind 2 targets the video storage preference and any other kind the photo
 * storage preference. As a preference click listener, it shows GoProDialogFragment whatever the
 * kind.
 */
package com.lorsalor.usb.camera;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;
import androidx.preference.Preference;

public final class SettingsListener implements Preference.OnPreferenceClickListener, ActivityResultCallback<Uri> {
    public final int kind;
    public final SettingsFragment fragment;

    public SettingsListener(SettingsFragment settingsFragment, int i) {
        this.kind = i;
        this.fragment = settingsFragment;
    }

    @Override
    public final void onActivityResult(Uri obj) {
        int i = this.kind;
        Uri uri = (Uri) obj;
        switch (i) {
            case 2: {
                SettingsFragment settingsFragment = this.fragment;
                Preference preference = settingsFragment.videoStoragePreference;
                settingsFragment.onStorageSelected(preference, uri);
                return;
            }
            default: {
                SettingsFragment settingsFragment2 = this.fragment;
                Preference preference2 = settingsFragment2.photoStoragePreference;
                settingsFragment2.onStorageSelected(preference2, uri);
                return;
            }
        }
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (this.kind) {
        }
        SettingsFragment settingsFragment = this.fragment;
        // Shown through the activity's fragment manager under FRAG_TAG; returning true marks the
        // click as handled.
        new GoProDialogFragment().show(settingsFragment.requireActivity().getSupportFragmentManager(), GoProDialogFragment.FRAG_TAG);
        return true;
    }
}
