// Library code that R8 had merged into ApiCompat (its non-app cases and helpers), cut from that
// class and kept here, out of the build. Not compiled; see README.

import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.google.android.gms.internal.ads.Hu;


    /**
     * Every receiver in this class is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
     * other apps don't reach it.
     */
    public static void registerExportedReceiver(Context context, S0.c_2 r, IntentFilter intentFilter)
    {
        // The three-argument registerReceiver exists from API 26 and RECEIVER_NOT_EXPORTED from
        // API 33, so callers must guard the SDK level.
        context.registerReceiver(r,
                intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The channel id must match the id that getOfflineChannel looks up.
     */
    public static NotificationChannel createOfflineChannel(int importance) {
        // NotificationChannel needs API 26; the visible name is fixed here and importance is
        // passed through as given.
        return new NotificationChannel(
                "offline_notification_channel",
                "AdMob Offline Notifications",
                importance);
    }

    /**
     * getNotificationChannel also needs API 26.
     */
    public static NotificationChannel getOfflineChannel(NotificationManager notificationManager) {
        // Returns null if the channel was never created.
        return notificationManager.getNotificationChannel("offline_notification_channel");
    }


    public static void registerAdReceiver(Context context, Hu receiver, IntentFilter intentFilter)
    {
        // Same flag as registerExportedReceiver; only the receiver type differs.
        context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void setColorMode(Configuration configuration, int mode)
    {
        // The mode is stored unchecked, so the caller must pass a valid value.
        configuration.colorMode = mode;
    }

    public static void clipOut(Canvas canvas, RectF rectF)
    {
        // clipOutRect (API 26) removes rectF from the current clip, so later drawing skips that
        // area until the canvas is restored.
        canvas.clipOutRect(rectF);
    }

