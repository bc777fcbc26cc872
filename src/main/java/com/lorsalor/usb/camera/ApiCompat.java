package com.lorsalor.usb.camera;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.MediaMuxer;

import com.google.android.gms.internal.ads.Hu;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Static wrappers around platform calls.
 */
public abstract class ApiCompat
{

    /**
     * Every receiver in this class is registered with RECEIVER_NOT_EXPORTED, so broadcasts from
     * other apps don't reach it.
     */
    public static void registerExportedReceiver(Context context, S0.c_2 r, IntentFilter intentFilter)
    {
        context.registerReceiver(r,
                intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The channel id must match the id that getOfflineChannel looks up.
     */
    public static NotificationChannel createOfflineChannel(int importance) {
        return new NotificationChannel(
                "offline_notification_channel",
                "AdMob Offline Notifications",
                importance);
    }

    public static NotificationChannel getOfflineChannel(NotificationManager notificationManager) {
        // Returns null if the channel was never created.
        return notificationManager.getNotificationChannel("offline_notification_channel");
    }

    public static void setupNoop()
    {
        //NO OP
    }

    public static void teardownNoop()
    {
        //NO OP
    }

    public static void registerLocalReceiver(Context context, S0.c_2 r, IntentFilter intentFilter)
    {
        context.registerReceiver(r,
                intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void registerReceiver(Context context, BroadcastReceiver r, IntentFilter intentFilter)
    {
        context.registerReceiver(r,
                intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void registerAdReceiver(Context context, Hu receiver, IntentFilter intentFilter)
    {
        context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void setColorMode(Configuration configuration, int mode)
    {
        configuration.colorMode = mode;
    }

    public static void clipOut(Canvas canvas, RectF rectF)
    {
        canvas.clipOutRect(rectF);
    }

    /**
     * Always writes MP4 output.
     */
    public static MediaMuxer createMuxer(FileDescriptor fd) throws IOException {
        return new MediaMuxer(fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public static void disableBadge(android.app.NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /**
     * Channel and group ids are fixed strings, so repeated calls refer to the same channel and
     * group.
     */
    public static NotificationChannel createUcvChannel(String name) {
        return new NotificationChannel("UcvNotificationChannel",
                name, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannelGroup createUcvChannelGroup(String name)
    {
        return new NotificationChannelGroup(
                "UcvNotificationGroup", name);
    }
}
