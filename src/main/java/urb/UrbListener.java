package urb;

import com.lorsalor.usb.fs.UsbFs;

/**
 * Reaps the completed URBs of one device file descriptor and routes them to their handlers. Runs
 * on its own thread until UsbFs.urbRouterShutdown(handle).
 */
public final class UrbListener implements Runnable {
    public final int handle;

    public UrbListener(int fd) {
        handle = UsbFs.urbRouter(fd);
    }

    @Override
    public void run() {
        UsbFs.runUrbRouter(handle);
    }
}
