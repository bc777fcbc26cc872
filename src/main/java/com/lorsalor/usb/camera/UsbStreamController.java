/*
 * Base class for a stream over one USB function. It holds the connection's file descriptor and the
 * function's control and stream interfaces, claims and releases them through UsbFs, and tracks the
 * running UrbHandler and the selected interface setting. claimInterfaces must succeed before
 * streaming. Teardown runs stopStream, which stops the handler, deselects the setting and tells
 * the owning CameraSession; releaseInterfaces then frees the stream interfaces before the control
 * one.
 */
package com.lorsalor.usb.camera;

import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lorsalor.logging.AppLog;
import com.lorsalor.usb.fs.UsbFs;

import usb.descriptor.InterfaceDesc;
import usb.descriptor.UsbFunction;
import urb.UrbHandler;

public abstract class UsbStreamController {
    /**
     * getClass() gives the runtime subclass, so log lines name the concrete controller.
     */
    public final String logTag = getClass().getSimpleName();
    public final String className = getClass().getSimpleName();
    public final int fileDescriptor;
    public final CameraSession owner;
    public final UsbDeviceConnection connection;
    public final UsbFunction interfaces;
    public UrbHandler streamSession;
    public UsbInterfaceSetting interfaceSetting;
    public boolean interfacesClaimed = false;
    public boolean streaming;

    public UsbStreamController(@NonNull CameraSession owner, @NonNull UsbDeviceConnection connection, @NonNull UsbFunction interfaces) {
        this.owner = owner;
        this.connection = connection;
        this.fileDescriptor = connection.getFileDescriptor();
        this.interfaces = interfaces;
    }

    /**
     * Claim one interface.
     * @param iface an interface to claim.
     * @return True if the interface was claimed.
     */
    public final boolean claimInterface(@NonNull InterfaceDesc iface) {
        int interfaceId = iface.getNumber();
        int rc = UsbFs.claimInterface(fileDescriptor, interfaceId);
        // An rc of 1 is only logged: since 1 >= 0, the method still returns true, and only a
        // negative rc counts as failure.
        if (rc == 1) {
            // Failed to get exclusive claim on interface.
            Log.d(logTag, className + ": Polite Claim Failed: " + iface);
        } else if (rc < 0) {
            Log.d(logTag, className + ": Force Claim Failed: " + iface);
        }
        return rc >= 0;
    }

    /**
     * Claim the interfaces so they can be used.
     * @return true if the interfaces were successfully claimed.
     */
    public final boolean claimInterfaces() {
        // The control interface is claimed first, and the stream interfaces only if that
        // succeeded. The &= still calls claimInterface on every stream interface after one fails,
        // but the flag stays false.
        interfacesClaimed = claimInterface(interfaces.controlInterface);
        if (interfacesClaimed) {
            for (InterfaceDesc iface : interfaces.streamInterfaces) {
                interfacesClaimed &= claimInterface(iface);
            }
        }

        AppLog.debug(logTag, "claimInterfaces() " + interfacesClaimed);
        return interfacesClaimed;
    }

    /**
     * Release all interfaces.
     */
    public void releaseInterfaces() {
        // Streaming is stopped before any interface is released, and the control interface is
        // released last.
        streaming = false;
        stopStream();
        if (interfacesClaimed) {
            Log.d(logTag, className + ": Releasing Interfaces");
            boolean ok = true;
            for (InterfaceDesc iface : interfaces.streamInterfaces) {
                ok &= releaseInterface(iface);
                if (!ok) {
                    Log.d(logTag, className + ": Release Stream Interface Failed: " + iface);
                }
            }
            interfacesClaimed = false;
            if (!releaseInterface(interfaces.controlInterface)) {
                Log.d(logTag, className + ": Release Control Interface Failed");
            }
        }
    }

    public final boolean releaseInterface(@NonNull InterfaceDesc iface) {
        int interfaceId = iface.getNumber();
        // Release the interface
        int ok = UsbFs.releaseInterface(fileDescriptor, interfaceId);
        AppLog.debug(logTag, "releaseInterface() #" + iface.getNumber() + " rc: " + ok);
        // Only a return code of 0 counts as released.
        return ok == 0;

    }


    /**
     * Stop an interface.
     * @param interfaceId the interface number
     * @return True if the interface stopped successfully.
     */
    public final boolean stopInterface(int interfaceId) {
        // Stop the interface
        AppLog.debug(logTag, "stopInterface() #" + interfaceId);
        // Selecting alternate setting 0 on the interface stops it; a negative result is logged and
        // returned as false.
        if (UsbFs.setInterface(fileDescriptor, interfaceId, 0) < 0) {
            AppLog.warning(logTag, "stopInterface() failed.", null);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Stops the *current* streamer.
     */
    public final void releaseInterface() {
        Log.d(logTag, "Stop StreamController");
        if (interfaceSetting != null) {
            interfaceSetting.deselect();
            // Nulling the setting makes a second call a no-op.
            interfaceSetting = null;
        }
    }

    /**
     * Stops the *current* streamer.
     */
    public void stopStream() {
        UrbHandler session = streamSession;
        if (session != null) {
            // The field is cleared before stop() runs, so a nested or repeated stopStream finds
            // null and does nothing; the owner is notified only when a session was actually
            // stopped.
            streamSession = null;
            session.stop();
            releaseInterface();

            owner.onStreamChanged(this);
        }
    }
}
