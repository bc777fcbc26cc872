/*
 * Holds one interface number and one alternate setting taken from an interface descriptor, and
 * lets its UsbStreamController switch that setting on or off. select sends a set-interface request
 * on the controller's file descriptor and returns true on success. deselect hands off to the
 * controller's stopInterface.
 */
package com.lorsalor.usb.camera;

import com.lorsalor.logging.AppLog;
import com.lorsalor.usb.fs.UsbFs;

import usb.descriptor.InterfaceDesc;

public class UsbInterfaceSetting {
    /**
     * Kept as the signed byte read from the buffer and passed to setInterface unchanged.
     */
    public final byte alternate;
    public final int interfaceNumber;
    public final UsbStreamController owner;

    public UsbInterfaceSetting(UsbStreamController usbStreamController, InterfaceDesc interfaceDesc) {
        this.owner = usbStreamController;
        this.interfaceNumber = interfaceDesc.getNumber();
        // byte 3 of the interface descriptor holds the alternate setting
        this.alternate = interfaceDesc.buffer.get(3);
    }

    public boolean select() {
        UsbStreamController usbStreamController = this.owner;
        AppLog.debug(usbStreamController.logTag, "startInterface() #" + this.interfaceNumber + " alt: " + ((int) this.alternate));
        // A negative result from UsbFs.setInterface counts as failure; zero or more counts as
        // success.
        if (UsbFs.setInterface(usbStreamController.fileDescriptor, this.interfaceNumber, this.alternate) >= 0) {
            return true;
        }
        AppLog.warning(usbStreamController.logTag, "startInterface() failed.", null);
        return false;
    }

    public boolean deselect() {
        return this.owner.stopInterface(this.interfaceNumber);
    }
}
