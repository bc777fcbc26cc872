/*
 * Wraps a UsbDevice for display in an adapter list, where the row text comes from toString: the
 * product name when the device reports one, otherwise the system device name.
 */
package com.lorsalor.usb.camera;

import android.hardware.usb.UsbDevice;

public final class DeviceItem {
    public final UsbDevice device;

    public DeviceItem(UsbDevice device) {
        this.device = device;
    }

    @Override
    public final String toString() {
        UsbDevice device = this.device;
        String productName = device.getProductName();
        if (productName != null) {
            return productName;
        }
        String deviceName = device.getDeviceName();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(deviceName, "getDeviceName(...)");
        return deviceName;
    }
}
