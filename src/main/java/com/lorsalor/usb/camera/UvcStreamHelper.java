/*
 * Forwards the helper calls to the StreamViewModel of the activity behind the given controller.
 * startStream first stores the format's FourCC for the device. It then turns a missing frame into
 * -1 and the play-last interval into -1, the values the view model takes as defaults.
 * startRecording shows an IOException through the view model's error display instead of throwing
 * it. The default frame comes straight from the format descriptor.
 */
package com.lorsalor.usb.camera;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorsalor.usb.desc.video.FormatDesc;
import com.lorsalor.usb.desc.video.FrameDesc;

import java.io.IOException;

/**
 * The StreamHelper handed out by UsbFs.init: starts streams and recordings through the
 * activity's StreamViewModel and remembers the chosen FourCC per device.
 */
public final class UvcStreamHelper extends StreamHelper {

    public UvcStreamHelper(Context context) {
        super(context);
    }

    /**
     * A null frame asks for the format's default frame; INTERVAL_PLAY_LAST asks for the frame's
     * default interval.
     */
    @Override
    public void startStream(@NonNull IAdCallback controller, @NonNull FormatDesc formatDesc,
            @Nullable FrameDesc frameDesc, int interval, @NonNull UsbDevice device) {
        setFourCc(device, formatDesc.getFourCc());
        controller.getActivity().getViewModel().startStream(formatDesc.getFormatIndex(),
                frameDesc == null ? (byte) -1 : frameDesc.getFrameIndex(),
                interval == INTERVAL_PLAY_LAST ? -1 : interval);
    }

    @Override
    public FrameDesc getDefaultFrameDesc(@NonNull FormatDesc formatDesc) {
        // No fallback here: the result is whatever getFrameDesc gives for the format's default
        // index.
        return formatDesc.getFrameDesc(formatDesc.getDefaultFrameIndex());
    }

    @Override
    public void startRecording(@NonNull IAdCallback controller) {
        StreamViewModel viewModel = controller.getActivity().getViewModel();
        try {
            // The recording state reaches the UI through streamStatus, so the listener only
            // accepts it.
            viewModel.startRecording(state -> true);
        } catch (IOException e) {
            viewModel.showError(R.string.error_recording_failed, e);
        }
    }
}
