package com.lorsalor.usb.camera;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import preferences.BaseSettingsFragment;
import preferences.PreferenceListAdapter;
import preferences.XmlPreferenceInflater;
import prefs.PreferenceNames;
import util.StringUtils;

public final class SettingsFragment extends BaseSettingsFragment {
    public Preference photoStoragePreference;
    public Preference videoStoragePreference;

    public SettingsFragment() {
        // Result launchers must be registered before the fragment is created, which is why this
        // happens in the constructor.
        registerForActivityResult(new androidx.fragment.app.V_2(1), new SettingsListener(this, 2));
        registerForActivityResult(new androidx.fragment.app.V_2(1), new SettingsListener(this, 3));
    }

    @Override
    public final void createPreferences(String rootKey) {
        PreferenceNames preferenceManager1 = this.preferenceManager;
        if (preferenceManager1 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        Context context = requireContext();
        // While noCommit is set, writes made during inflation collect in the editor. They are
        // applied once below, and then the flag is reset.
        preferenceManager1.noCommit = true;
        PreferenceScreen screen;
        XmlPreferenceInflater preferenceInflater = new XmlPreferenceInflater(context, preferenceManager1);
        XmlResourceParser parser = context.getResources().getXml(R.xml.root_preferences);
        PreferenceGroup rootPreferences;
        try {
            rootPreferences = preferenceInflater.inflate(parser);
        } finally {
            parser.close();
        }
        screen = (PreferenceScreen) rootPreferences;
        screen.j(preferenceManager1);
        SharedPreferences.Editor editor = (SharedPreferences.Editor) preferenceManager1.editor;
        if (editor != null) {
            editor.apply();
        }
        preferenceManager1.noCommit = false;
        // rootKey must name a PreferenceScreen, or an IllegalArgumentException is thrown.
        if (rootKey != null) {
            Preference preference = screen.x(rootKey);
            boolean isPreferenceScreen = preference instanceof PreferenceScreen;
            if (!isPreferenceScreen) {
                throw new IllegalArgumentException(StringUtils.concat("Preference object with key ", rootKey,
                        " is not a PreferenceScreen"));
            }
            screen = (PreferenceScreen) preference;
        }
        PreferenceNames preferenceManager = this.preferenceManager;
        PreferenceGroup oldScreen = (PreferenceScreen) preferenceManager.preferenceScreen;
        // On a screen change the old screen gets m() first. Message 1 is posted only when none is
        // queued, so repeated calls cause one rebind.
        if (screen != oldScreen) {
            if (oldScreen != null) {
                oldScreen.m();
            }
            preferenceManager.preferenceScreen = screen;
            if (screen != null) {
                havePrefs = true;
                if (initDone) {
                    Handler handler = this.handler;
                    if (!handler.hasMessages(1)) {
                        handler.obtainMessage(1).sendToTarget();
                    }
                }
            }
        }

        PreferenceNames preferenceManager2 = this.preferenceManager;
        PreferenceScreen preferenceScreen = preferenceManager2 == null ? null : (PreferenceScreen) preferenceManager2.preferenceScreen;

        // Both videoStorage and photoStorage must exist in root_preferences; if either is missing,
        // setup fails with an exception.
        Preference videoPref = preferenceScreen != null ? preferenceScreen.x("videoStorage") : null;
        if (videoPref == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        videoStoragePreference = videoPref;
        Preference photoPref = preferenceScreen != null ? preferenceScreen.x("photoStorage") : null;
        if (photoPref == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        photoStoragePreference = photoPref;

        Intent pickDirectoryIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        ComponentName ratActivity = pickDirectoryIntent.resolveActivity(requireContext().getPackageManager());
        // There may be no activity for the directory picker, or it may resolve to the TV stub
        // package. Both storage preferences are then hidden, since nothing can pick a folder.
        if (ratActivity == null || "com.android.tv.frameworkpackagestubs".equals(ratActivity.getPackageName())) {
            // No usable directory picker, hide the storage preferences.
            PreferenceNames preferenceManager3 = this.preferenceManager;
            PreferenceScreen screen2 = (PreferenceScreen) (preferenceManager3 != null ? preferenceManager3.preferenceScreen : null);
            PreferenceCategory category = (PreferenceCategory) (screen2 != null ? screen2.x("storage") : null);
            if (category != null && category.R) {
                category.R = false;
                PreferenceListAdapter adapter = category.b0;
                if (adapter != null) {
                    Handler adapterHandler = adapter.handler;
                    Runnable syncRunnable = adapter.syncRunnable;
                    // The pending sync is removed before it is posted again, so only one stays
                    // queued.
                    adapterHandler.removeCallbacks(syncRunnable);
                    adapterHandler.post(syncRunnable);
                }
            }
        } else {
            // A video folder can only be chosen on API 26 and newer. Below that only the video
            // entry is hidden, and photo storage stays selectable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                videoStoragePreference.A = new SettingsListener(this, 0);
            } else {
                if (videoStoragePreference.R) {
                    videoStoragePreference.R = false;
                    PreferenceListAdapter adapter = videoStoragePreference.b0;
                    if (adapter != null) {
                        Handler adapterHandler = adapter.handler;
                        Runnable syncRunnable = adapter.syncRunnable;
                        adapterHandler.removeCallbacks(syncRunnable);
                        adapterHandler.post(syncRunnable);
                    }
                }
            }
            videoStoragePreference.u(getStoragePath("videoStorage"));
            photoStoragePreference.A = new SettingsListener(this, 1);
            photoStoragePreference.u(getStoragePath("photoStorage"));
        }
    }

    /**
     * Summary text for a storage preference. It is the stored URI's path, or the app folder string
     * when nothing is stored or the URI has no path.
     */
    public final String getStoragePath(String key) {
        Context requireContext = requireContext();
        SharedPreferences storePref = requireContext.getSharedPreferences(PreferenceNames.getPreferencesName(requireContext),0);
        String uriStr = storePref.getString(key, null);
        Uri uri = uriStr != null ? Uri.parse(uriStr) : null;
        String path = uri != null ? uri.getPath() : null;
        if (path == null) {
            path = getString(R.string.storageAppFolder);
        }
        return path;
    }
    /**
     * A null URI clears the stored choice, and the summary falls back to the app folder.
     */
    public final void onStorageSelected(Preference pref, Uri uri) {
        String uriStr;
        if (uri == null) {
            uriStr = null;
        } else {
            // The permission is made persistable so the folder stays writable after restarts.
            requireContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            uriStr = uri.toString();
        }
        Context context = requireContext();
        SharedPreferences storePref = context.getSharedPreferences(PreferenceNames.getPreferencesName(context), 0);
        SharedPreferences.Editor edit = storePref.edit();
        // Stored under the preference's G_3 key, the same key getStoragePath reads back.
        edit.putString(pref.G_3, uriStr);
        edit.apply();
        String key = pref.G_3;
        pref.u(getStoragePath(key));
    }
}
