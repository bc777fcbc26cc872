package com.lorsalor.usb.fs;

import android.content.Context;
import android.view.Surface;

import com.lorsalor.usb.camera.StreamHelper;
import com.lorsalor.usb.camera.UvcStreamHelper;
import com.lorsalor.usb.fs.uvc.IYuv420Recorder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the maker's native USB library (JNI), which is not available. The native side
 * claims interfaces and selects alternate settings on the device file descriptor, queues and
 * reaps URBs (the URB router runs on the UrbListener thread), decodes the stream into the
 * preview Surface and feeds a registered recorder. This stand-in keeps the same calls as plain
 * Java bookkeeping: handles are numbers in a table, claims and settings are remembered, URB
 * scheduling succeeds, and no frames arrive from a device until a stand-in camera delivers them.
 */
public final class UsbFs {
    /** One native handler: a URB handler (or the status callback) and what the app set on it. */
    public static final class Entry {
        public final Object owner;
        public Surface surface;
        public int mode;
        public int transform;
        public IYuv420Recorder recorder;
        public boolean running;

        Entry(Object owner) {
            this.owner = owner;
        }
    }

    public static final Map<Integer, Entry> handlers = new HashMap<>();
    /** "fd:interface" of the claimed interfaces, mapped to their alternate setting. */
    public static final Map<String, Integer> claimed = new HashMap<>();
    public static final Set<Integer> routers = new HashSet<>();
    public static int nextHandle;

    private UsbFs() {
    }

    /** Loads the library and returns the app's stream helper. */
    public static StreamHelper init(Context context) {
        return new UvcStreamHelper(context);
    }

    /** 0 = claimed, 1 = already claimed (kept), negative = failed. */
    public static synchronized int claimInterface(int fd, int iface) {
        String key = fd + ":" + iface;
        if (claimed.containsKey(key)) {
            return 1;
        }
        claimed.put(key, 0);
        return 0;
    }

    /** 0 = released, negative = the interface was not claimed. */
    public static synchronized int releaseInterface(int fd, int iface) {
        return claimed.remove(fd + ":" + iface) != null ? 0 : -2;
    }

    /** Selects an alternate setting of a claimed interface; negative = failed. */
    public static synchronized int setInterface(int fd, int iface, int alternate) {
        String key = fd + ":" + iface;
        if (!claimed.containsKey(key)) {
            return -2;
        }
        claimed.put(key, alternate);
        return 0;
    }

    /** Creates the URB router of a device file descriptor and returns its handle. */
    public static synchronized int urbRouter(int fd) {
        int handle = nextHandle++;
        routers.add(handle);
        return handle;
    }

    /** Reaps URBs until urbRouterShutdown(handle). */
    public static void runUrbRouter(int handle) {
        synchronized (UsbFs.class) {
            while (routers.contains(handle)) {
                try {
                    UsbFs.class.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public static synchronized void urbRouterShutdown(int handle) {
        routers.remove(handle);
        UsbFs.class.notifyAll();
    }

    /** Creates a native handler for a URB handler and returns its handle. */
    public static synchronized int createHandler(Object owner) {
        int handle = nextHandle++;
        handlers.put(handle, new Entry(owner));
        return handle;
    }

    /** Creates the handler of the interrupt (status) endpoint, which reports to callback. */
    public static synchronized int statusHandler(int fd, int endpoint, IUrbCallback callback) {
        return createHandler(callback);
    }

    /** Queues URBs for a handler; negative = failed. */
    public static synchronized int scheduleUrbs(int handle, int urbCount, int packetCount, int packetSize) {
        Entry entry = handlers.get(handle);
        if (entry == null) {
            return -22;
        }
        entry.running = true;
        return 0;
    }

    public static synchronized void cancelUrbs(int handle) {
        Entry entry = handlers.get(handle);
        if (entry != null) {
            entry.running = false;
        }
    }

    public static synchronized void releaseHandler(int handle) {
        handlers.remove(handle);
    }

    public static synchronized void setSurface(int handle, Surface surface, int mode, int transform) {
        Entry entry = entry(handle);
        entry.surface = surface;
        entry.mode = mode;
        entry.transform = transform;
    }

    /** 0 = the transform is applied. */
    public static synchronized int setTransform(int handle, int transform) {
        entry(handle).transform = transform;
        return 0;
    }

    /** Message 1 asks the handler for a still picture of the next frame. */
    public static synchronized void sendMessage(int handle, int message) {
        entry(handle);
    }

    public static synchronized void setRecorder(int handle, IYuv420Recorder recorder) {
        entry(handle).recorder = recorder;
    }

    private static Entry entry(int handle) {
        Entry entry = handlers.get(handle);
        if (entry == null) {
            throw new IllegalStateException("Invalid handle: " + handle);
        }
        return entry;
    }
}
