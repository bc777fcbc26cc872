// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase Crashlytics,
// com.google.firebase:firebase-crashlytics). Nothing is uploaded: each call is written to the
// app's java.util.logging logger "com.lorsalor" while collection is enabled.
package com.google.firebase.crashlytics;

import java.util.logging.Level;
import java.util.logging.Logger;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final Logger logger = Logger.getLogger("com.lorsalor");
    /**
     * Kept in memory and true at each start, whereas the SDK stores this setting across app
     * launches.
     */
    private volatile boolean collectionEnabled = true;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        if (collectionEnabled) {
            logger.log(Level.INFO, "Crashlytics: " + message);
        }
    }

    public void recordException(Throwable throwable) {
        if (collectionEnabled) {
            logger.log(Level.WARNING, "Crashlytics: non-fatal exception", throwable);
        }
    }

    public void setCustomKey(String key, String value) {
        if (collectionEnabled) {
            logger.log(Level.INFO, "Crashlytics: " + key + " = " + value);
        }
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }
}
