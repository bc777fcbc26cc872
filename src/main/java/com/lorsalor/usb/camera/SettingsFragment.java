/*
 * Builds the settings screen from root_preferences and lets the user pick storage directories for
 * photos and videos. onStorageSelected saves the chosen tree Uri under the preference's own key,
 * with a persistent read and write grant. getStoragePath turns the saved value back into the
 * summary text. When no usable directory picker exists, the whole storage category is hidden.
 */
package com.lorsalor.usb.camera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

public final class SettingsFragment extends PreferenceFragmentCompat {
    public Preference photoStoragePreference;
    public Preference videoStoragePreference;

    /**
     * Result launchers must be registered before the fragment is created, so both directory-tree
     * pickers are set up in the constructor; each result Uri goes to a SettingsListener.
     */
    public SettingsFragment() {
        registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), new SettingsListener(this, 2));
        registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), new SettingsListener(this, 3));
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey);

        PreferenceScreen preferenceScreen = getPreferenceScreen();

        // Both storage preferences must exist in the XML; a missing one throws instead of leaving
        // the field null.
        Preference videoPref = preferenceScreen != null ? preferenceScreen.findPreference("videoStorage") : null;
        if (videoPref == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        videoStoragePreference = videoPref;
        Preference photoPref = preferenceScreen != null ? preferenceScreen.findPreference("photoStorage") : null;
        if (photoPref == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        photoStoragePreference = photoPref;

        Intent pickDirectoryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // resolveActivity returns null when no app handles the tree picker, and a match in the TV
        // stub package is treated the same as none.
        ComponentName ratActivity = pickDirectoryIntent.resolveActivity(requireContext().getPackageManager());
        if (ratActivity == null || "com.android.tv.frameworkpackagestubs".equals(ratActivity.getPackageName())) {
            // No usable directory picker, hide the storage preferences.
            PreferenceScreen screen = getPreferenceScreen();
            PreferenceCategory category = (PreferenceCategory) (screen != null ? screen.findPreference("storage") : null);
            if (category != null) {
                category.setVisible(false);
            }
        } else {
            // Video storage is offered only from API 26 (O); below that it is hidden, while the
            // photo picker stays available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                videoStoragePreference.setOnPreferenceClickListener(new SettingsListener(this, 0));
            } else {
                videoStoragePreference.setVisible(false);
            }
            videoStoragePreference.setSummary(getStoragePath("videoStorage"));
            photoStoragePreference.setOnPreferenceClickListener(new SettingsListener(this, 1));
            photoStoragePreference.setSummary(getStoragePath("photoStorage"));
        }
    }

    public final String getStoragePath(String key) {
        Context requireContext = requireContext();
        SharedPreferences storePref = PreferenceManager.getDefaultSharedPreferences(requireContext);
        String uriStr = storePref.getString(key, null);
        Uri uri = uriStr != null ? Uri.parse(uriStr) : null;
        String path = uri != null ? uri.getPath() : null;
        if (path == null) {
            path = getString(R.string.storageAppFolder);
        }
        return path;
    }
    public final void onStorageSelected(Preference pref, Uri uri) {
        String uriStr;
        if (uri == null) {
            uriStr = null;
        } else {
            // Persisting the grant keeps the tree writable after restarts, which the photo save
            // relies on when it reads this Uri later.
            requireContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            uriStr = uri.toString();
        }
        Context context = requireContext();
        SharedPreferences storePref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = storePref.edit();
        // Stored under the preference's key, the same key getStoragePath reads back.
        edit.putString(pref.getKey(), uriStr);
        // A null uriStr removes the key, so the summary falls back to the app-folder text. apply
        // updates memory at once, so getStoragePath below already sees the new value.
        edit.apply();
        String key = pref.getKey();
        pref.setSummary(getStoragePath(key));
    }
}
