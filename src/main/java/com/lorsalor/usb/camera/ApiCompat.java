/*
 * Static wrappers around Android platform calls: registering a broadcast receiver, opening an MP4
 * muxer on a file descriptor, and building notification channels and groups under fixed ids.
 */
package com.lorsalor.usb.camera;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.media.MediaMuxer;

import java.io.FileDescriptor;
import java.io.IOException;

public abstract class ApiCompat
{

    /**
     * Both setupNoop and teardownNoop have empty bodies, so calling either changes nothing.
     */
    public static void setupNoop()
    {
        //NO OP
    }

    public static void teardownNoop()
    {
        //NO OP
    }

    /**
     * The receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts from other apps don't
     * reach it.
     */
    public static void registerReceiver(Context context, BroadcastReceiver r, IntentFilter intentFilter)
    {
        context.registerReceiver(r,
                intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The container format is always MPEG-4, and an IOException from the MediaMuxer constructor
     * reaches the caller unchanged.
     */
    public static MediaMuxer createMuxer(FileDescriptor fd) throws IOException {
        return new MediaMuxer(fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public static void disableBadge(android.app.NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    /**
     * The id is a constant, so every call yields a channel with the same id at default importance,
     * and only the shown name differs.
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
