package com.lorsalor.usb.camera;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorsalor.logging.AppLog;
import com.lorsalor.util.DialogFragmentShower;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import debug.DebugFlags;
import debug.DebugLog;

/**
 * Sets up logging, the debug log, crash reporting and the notification channel before any activity
 * starts.
 */
public final class CamaraApplication extends Application {
    public final DialogFragmentShower dialogFragmentShower = new DialogFragmentShower();
    public static final AtomicInteger _mainState = new AtomicInteger(0);

    public final DialogFragmentShower getDialogFragmentShower() {
        return this.dialogFragmentShower;
    }

    @Override // android.app.Application
    public final void onCreate() {
        super.onCreate();
        AppLog.logger.setLevel(Level.FINE);
        int debugFlags = DebugFlags.flags;
        // The "debug" preference defaults to false, so the debug log stays off until the user
        // enables it.
        SharedPreferences sharedPreferences = getSharedPreferences(T1.K0_2.a(this), 0);
        DebugLog.setEnabled(sharedPreferences.getBoolean("debug", false));
        AppLog.debug("UCV", "Version: 2.8.8 Build: " + Build.DISPLAY);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // Runs only when x is not already 2; under the lock it calls l(true, true) on each
        // delegate still reachable, skipping cleared references.
        if (i.o_2.x != 2) {
            i.o_2.x = 2;
            Object lock = i.o_2.D;
            synchronized (lock) {
                Iterator iterator = i.o_2.C.iterator();
                while (true) {
                    u.g_2 delegates = (u.g_2) iterator;
                    if (!delegates.hasNext()) {
                        break;
                    }
                    i.o_2 delegate = (i.o_2) ((WeakReference) delegates.next()).get();
                    if (delegate != null) {
                        ((i.A_2) delegate).l(true, true);
                    }
                }
            }
        }
        int sdkInt = Build.VERSION.SDK_INT;
        // Sets renderRgb to true only when the user never stored a value, so an explicit choice is
        // kept.
        if (sdkInt >= 31 && sdkInt <= 34 && !sharedPreferences.contains("renderRgb") && Objects.equals(Build.SOC_MODEL, "Tensor")) {
            sharedPreferences.edit().putBoolean("renderRgb", true).apply();
        }
        // Notification channels exist only from API 26; the group is created before the channel.
        if (sdkInt >= 26) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            NotificationHelper.prepare();
            notificationManager.createNotificationChannelGroup(NotificationHelper.createUcvChannelGroup(getString(2131886209)));
            String string = getString(2131886136);
            String string2 = getString(2131886135);
            NotificationChannel createUcvChannel = NotificationHelper.createUcvChannel(string);
            A1.e_2.o(createUcvChannel);
            createUcvChannel.setDescription(string2);
            notificationManager.createNotificationChannel(createUcvChannel);
        }
    }
}
