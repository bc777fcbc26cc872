package com.lorsalor.usb.camera;

import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import usb.descriptor.InterfaceDesc;

public final class ClearHaltTransfer extends UsbInterfaceSetting {
    public final VideoStreamConnection stream;
    public final int endpoint;

    public ClearHaltTransfer(VideoStreamConnection stream, InterfaceDesc videoStreamingInterface, int endpoint) {
        super(stream, videoStreamingInterface);
        this.stream = stream;
        this.endpoint = endpoint;
    }

    /**
     * There is nothing extra to start, so this always reports success.
     */
    @Override
    public final boolean select() {
        return true;
    }

    @Override
    public final boolean deselect() {
        // Sends a standard CLEAR_FEATURE (ENDPOINT_HALT) request before stopping; for example,
        // endpoint 1 is addressed as 0x81.
        UsbDeviceConnection connection = this.stream.connection;
        int endpoint = this.endpoint;
        // REQUEST_TYPE_STANDARD_TO_ENDPOINT
        int request = 2;
        // CLEAR_FEATURE
        int clearFeature = 1;
        // ENDPOINT_HALT
        int value = 0;
        int timeout = 500;
        // the endpoint address has the IN direction bit set
        int result = connection.controlTransfer(request, clearFeature, value, endpoint | 0x80, null, 0, timeout);
        // A failed clear is only logged, and the stop still proceeds.
        if (result < 0) {
            Log.d("c0", "Clear Halt Failed: " + endpoint);
        }
        boolean r = super.deselect();
        if (r) {
            try {
                // Waits 100 ms after a successful stop; an interrupt just ends the wait early.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
        return r;
    }
}
