package com.lorsalor.usb.camera;

import android.hardware.usb.UsbDeviceConnection;

import com.lorsalor.logging.AppLog;

import java.util.Objects;

import app.media.descriptor.AudioFunction;
import app.media.descriptor.TypeIFormatDescriptor;
import usb.descriptor.ContainerDesc;
import usb.descriptor.InterfaceDesc;

public final class UvcStream extends UsbStreamController
{

    public final InterfaceDesc streamInterface;
    public final TypeIFormatDescriptor format;
    public final int sampleRate;

    public UvcStream(CameraSession session,
              UsbDeviceConnection connection,
              AudioFunction audioFunction
    )
    {
        super(session, connection, audioFunction);
        streamInterface = audioFunction.bestAltSetting();
        Objects.requireNonNull(streamInterface, "No Type I Interface Found");
        format = Objects.requireNonNull(
                (TypeIFormatDescriptor) ContainerDesc.findChild(streamInterface, TypeIFormatDescriptor.class));
        AppLog.debug("u", "Using Format: " + format);
        // Holds the format's maxFrequency. Mp4Recorder uses it as the audio sample rate.
        sampleRate = format.maxFrequency();
    }

}
