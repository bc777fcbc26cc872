package urb;

import com.lorsalor.usb.fs.UsbFs;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Base of the handlers that stream an endpoint through URBs. The URBs themselves live on the
 * native side (UsbFs); handle names the native handler, and state is one of STOPPED, STARTING
 * or STARTED.
 */
public abstract class UrbHandler {
    public static final int STOPPED = 0;
    public static final int STARTING = 1;
    public static final int STARTED = 2;
    public int handle = -1;
    public int state = STOPPED;

    /** flags: FLAG_NONE (0) is the only value the handlers pass. */
    public UrbHandler(int flags) {
    }

    public static boolean isValidHandle(int handle) {
        return handle >= 0;
    }

    public static boolean isStarted(int state) {
        return state == STARTED;
    }

    /** Called when the URBs could not be queued. */
    public abstract void queueFailed();

    /** Called once the URBs are queued and the stream runs. */
    public synchronized void onStart() {
        state = STARTED;
    }

    /**
     * Subclasses create their native handler here after calling this, then schedule the URBs.
     */
    public synchronized boolean start(ScheduledExecutorService worker) {
        state = STARTING;
        return true;
    }

    /**
     * Queues urbCount URBs of packetCount isochronous packets of packetSize bytes each (0 packets
     * for bulk and interrupt endpoints, 0 size for the endpoint's own size).
     */
    public final void scheduleUrbs(int urbCount, int packetCount, int packetSize, ScheduledExecutorService worker) {
        if (UsbFs.scheduleUrbs(handle, urbCount, packetCount, packetSize) < 0) {
            queueFailed();
        } else {
            onStart();
        }
    }

    /** Cancels the URBs; start can run again afterwards. */
    public synchronized void stop() {
        UsbFs.cancelUrbs(handle);
        state = STOPPED;
    }

    /** Stops and frees the native handler. */
    public synchronized void release() {
        stop();
        UsbFs.releaseHandler(handle);
        handle = -1;
    }
}
