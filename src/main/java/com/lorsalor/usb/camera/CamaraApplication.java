/*
 * Application startup applies the logging level and the debug-log preference, enables crash
 * collection, forces night mode and writes one rendering preference for a specific device class.
 * On API 26 and later it also registers the notification channel group and channel. The instance
 * owns one DialogFragmentShower for the process, and the class holds a static atomic counter.
 */
package com.lorsalor.usb.camera;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorsalor.logging.AppLog;
import com.lorsalor.util.DialogFragmentShower;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import debug.DebugLog;

public final class CamaraApplication extends Application {
    public final DialogFragmentShower dialogFragmentShower = new DialogFragmentShower();
    public static final AtomicInteger notificationCounter = new AtomicInteger(0);

    public final DialogFragmentShower getDialogFragmentShower() {
        return this.dialogFragmentShower;
    }

    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();
        // Repeats the level that AppLog's static block set, so any change made to it before this
        // point is reset to FINE.
        AppLog.logger.setLevel(Level.FINE);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference defaults to false, so a fresh install starts with DebugLog disabled.
        DebugLog.setEnabled(sharedPreferences.getBoolean("debug", false));
        AppLog.debug("UCV", "Version: 2.8.8 Build: " + Build.DISPLAY);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // The app always runs in night mode; AbsMainActivity.onPostCreate relies on it.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        int sdkInt = Build.VERSION.SDK_INT;
        // Applies only on API 31 through 34 and only for the named SoC model. The contains() check
        // keeps any saved choice, so true is written once and never replaces a value the user
        // stored.
        if (sdkInt >= 31 && sdkInt <= 34 && !sharedPreferences.contains("renderRgb") && Objects.equals(Build.SOC_MODEL, "Tensor")) {
            sharedPreferences.edit().putBoolean("renderRgb", true).apply();
        }
        // Channel groups and channels exist only from API 26, so older devices skip this whole
        // block.
        if (sdkInt >= 26) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            ApiCompat.setupNoop();
            notificationManager.createNotificationChannelGroup(ApiCompat.createUcvChannelGroup(getString(R.string.group_name)));
            String string = getString(2131886136);
            String string2 = getString(2131886135);
            NotificationChannel createUcvChannel = ApiCompat.createUcvChannel(string);
            // Badge and description are set before createNotificationChannel, so the channel is
            // registered with both already in place.
            ApiCompat.disableBadge(createUcvChannel);
            createUcvChannel.setDescription(string2);
            notificationManager.createNotificationChannel(createUcvChannel);
        }
    }
}
