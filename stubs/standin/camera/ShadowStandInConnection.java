package standin.camera;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric shadow of UsbDeviceConnection (stand-in for the kernel's usbfs behind it): a
 * connection to a StandInCamera gets the camera's raw descriptors, control transfers, alternate
 * settings and a file descriptor number of its own; other devices keep Robolectric's behaviour.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowStandInConnection extends ShadowUsbDeviceConnection {
    private static int nextFd = 100;
    @RealObject
    private UsbDeviceConnection realConnection;
    private int fd;

    private StandInCamera camera() {
        return StandInCamera.forDevice((UsbDevice) ReflectionHelpers.getField(realConnection, "mDevice"));
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        StandInCamera camera = camera();
        return camera == null ? null : camera.rawDescriptors();
    }

    @Implementation
    protected int getFileDescriptor() {
        StandInCamera camera = camera();
        if (camera == null) return 0;
        // A counter from 100, not an open file as the platform's descriptor is; it only keys
        // StandInCamera.forFileDescriptor.
        if (fd == 0) {
            synchronized (ShadowStandInConnection.class) {
                fd = nextFd++;
            }
            StandInCamera.opened(fd, camera);
        }
        return fd;
    }

    @Implementation
    protected void close() {
        // fd is not cleared, so getFileDescriptor after close still answers the old number, which
        // no longer maps to the camera.
        if (fd != 0) StandInCamera.closed(fd);
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        StandInCamera camera = camera();
        return camera == null ? super.controlTransfer(requestType, request, value, index, buffer, offset, length, timeout)
                : camera.controlTransfer(requestType, request, value, index, buffer, offset, length, timeout);
    }

    @Implementation
    @Override
    protected boolean setInterface(UsbInterface usbInterface) {
        StandInCamera camera = camera();
        return camera == null ? super.setInterface(usbInterface)
                : camera.setInterface(usbInterface.getId(), usbInterface.getAlternateSetting());
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        StandInCamera camera = camera();
        // Any interface from 0 to 3 succeeds, whatever force or other connections' claims;
        // releaseInterface likewise needs no prior claim.
        return camera == null ? super.claimInterface(usbInterface, force) : camera.hasInterface(usbInterface.getId());
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface usbInterface) {
        StandInCamera camera = camera();
        return camera == null ? super.releaseInterface(usbInterface) : camera.hasInterface(usbInterface.getId());
    }
}
