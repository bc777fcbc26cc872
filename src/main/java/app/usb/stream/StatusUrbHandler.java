/*
 * Handles a USB status endpoint. start first lets the base class set up with the worker, then
 * opens a native status handle for the file descriptor, endpoint and callback, and schedules URBs
 * on the same worker.
 */
package app.usb.stream;

import urb.UrbHandler;

import android.util.Log;

import com.lorsalor.usb.fs.IUrbCallback;
import com.lorsalor.usb.fs.UsbFs;

import java.util.concurrent.ScheduledExecutorService;

public final class StatusUrbHandler extends UrbHandler {
    public static final int FLAG_NONE = 0;
    public final int fd;
    public final int endpoint;
    public final IUrbCallback callback;

    public StatusUrbHandler(int fd, int endpoint, IUrbCallback callback) {
        super(FLAG_NONE);
        this.fd = fd;
        this.endpoint = endpoint;
        this.callback = callback;
    }

    @Override
    public final void queueFailed() {
        Log.w("c", "queueUrbsFailed()");
    }

    @Override
    public final synchronized boolean start(ScheduledExecutorService worker) {
        super.start(worker);
        handle = UsbFs.statusHandler(fd, endpoint, callback);
        scheduleUrbs(1, 0, 0, worker);
        Log.d("c", "start() " + handle);
        // The result depends only on whether the native handle is valid.
        return UrbHandler.isValidHandle(handle);
    }
}
