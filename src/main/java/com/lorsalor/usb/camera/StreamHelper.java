package com.lorsalor.usb.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.util.Range;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorsalor.usb.desc.video.FormatDesc;
import com.lorsalor.usb.desc.video.FrameDesc;

import androidx.preference.PreferenceManager;

import app.media.CodecProbe;
import uvc.VideoControlInterface;

/**
 * Base for format selection and stream start. Per-device settings are stored under keys prefixed
 * with the device's vendor and product ids.
 */
public abstract class StreamHelper {
    /**
     * Passed as interval to startStream to play back the last interval.
     */
    public static final int INTERVAL_PLAY_LAST = 0;
    private Context mContext;

    public StreamHelper(Context context) {
        mContext = context;
    }

    protected final static String PREF_FOURCC = "fourCc";
    /**
     * Fallback order for formats, used when no saved FourCC matches the device.
     */
    private final static String[] ORDER = {
            // Video codecs sorted in preference order.
            "MJPG",
            "H264",
            "YUY2",
            "H265"
    };

    /**
     * Ids are lowercase hex without padding. Example: vendor 0x1234 and product 0xabcd give
     * "1234_abcd_", so the FourCC key is "1234_abcd_fourCc".
     */
    public static String getPrefRoot(@NonNull UsbDevice device) {
        return Integer.toHexString(device.getVendorId()) + "_"
                + Integer.toHexString(device.getProductId()) + "_";
    }

    public void init() {

    }

    @NonNull
    public Context getContext() {
        return mContext;
    }
    /**
     * Start an audio or video stream.
     * @param controller the controller to bind the start to
     * @param formatDesc the format to stream
     * @param frameDesc the frame size to stream
     * @param interval the frame interval to play back, or INTERVAL_PLAY_LAST
     * @param device the device that contains the camera
     */
    public abstract void startStream(
            @NonNull IAdCallback controller, @NonNull FormatDesc formatDesc,
            @Nullable FrameDesc frameDesc, int interval, @NonNull UsbDevice device);

    public abstract FrameDesc getDefaultFrameDesc(@NonNull FormatDesc formatDesc);

    @Nullable
    public FormatDesc getDefaultFormatDesc(@NonNull VideoStreamConnection connection) {
        String fourCc = getFourCc(connection.owner.device);
        VideoControlInterface control = (VideoControlInterface) connection.interfaces;
        FormatDesc format;
        if (fourCc != null) {
            format = control.getFormatByFourCc(fourCc);
            if (format != null) {
                return format;
            }
        }
        for (String fmt : ORDER) {
            format = control.getFormatByFourCc(fmt);
            if (format != null) {
                return format;
            }
        }
        return null;
    }

    /**
     * Starts audio/video recording
     * @param controller the controller to bind the start to
     */
    public abstract void startRecording(@NonNull IAdCallback controller);

    @NonNull
    public SharedPreferences getSharedPrefs() {
        Context context = mContext;
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Nullable
    public String getFourCc(@NonNull UsbDevice device) {
        SharedPreferences prefs = getSharedPrefs();
        return prefs.getString(getPrefRoot(device) + PREF_FOURCC, null);
    }

    /**
     * A null value clears the saved choice, so the next default lookup falls back to ORDER.
     */
    public void setFourCc(@NonNull UsbDevice device, @Nullable String value) {
        SharedPreferences prefs = getSharedPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getPrefRoot(device) + PREF_FOURCC, value);
        editor.apply();
    }

    @Nullable
    public Range<Double> getSupportedRange(@NonNull FrameDesc frame) {
        // The range depends only on the frame's width and height.
        return CodecProbe.findSupportedFrameRates(frame.getWidth(), frame.getHeight(), false);
    }
}
