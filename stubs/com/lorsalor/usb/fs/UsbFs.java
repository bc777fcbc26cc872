/*
 * Unlike usbfs, where each open file keeps its own claims and URBs, all devices here share static
 * maps that are keyed by fd number and guarded by the UsbFs.class monitor; an Entry's surface,
 * transform and recorder are guarded by the Entry itself.
 */
package com.lorsalor.usb.fs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.Image;
import android.util.Log;
import android.view.Surface;

import com.lorsalor.usb.camera.StreamHelper;
import com.lorsalor.usb.camera.UvcStreamHelper;
import com.lorsalor.usb.fs.uvc.IFrameCallback;
import com.lorsalor.usb.fs.uvc.IYuv420Recorder;
import com.lorsalor.usb.fs.uvc.MjpegStreamUrbHandler;
import com.lorsalor.usb.fs.uvc.PcmAudioUrbHandler;
import com.lorsalor.usb.fs.uvc.YuvStreamUrbHandler;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.usb.stream.AbstractVideoStream;
import snapshot.SnapshotMessage;
import standin.camera.StandInCamera;

/**
 * Stand-in for the maker's native USB library (JNI), which is not available. Like the library it
 * works on the device file descriptor: claims, releases and alternate settings go to the device
 * behind the fd (here a {@link StandInCamera}); each URB handler reads its endpoint on the URB
 * router's thread (UrbListener) until urbRouterShutdown. The status handler hands each interrupt
 * packet to its IUrbCallback. Video handlers assemble UVC payloads into frames (FID toggle or EOF
 * ends a frame, the error bit spoils it), decode MJPEG or convert YUY2, draw the picture on the
 * Surface with the ANativeWindow transform (1 flip h, 2 flip v, 4 rotate 90 clockwise, applied in
 * that order), take a JPEG snapshot on message 1 and fill the registered recorder's YUV420
 * images. Encoded (H.264/H.265) frames and PCM packets go to their handler's onFrame. A bad frame
 * is reported to the handler's onMsg. Timestamps are System.nanoTime() in microseconds.
 * The app's stream handlers do not name their device: a handler belongs to the device whose
 * interface was last selected on the thread that creates it (the app selects the alternate
 * setting on the session's thread right before it starts a handler). A router ends when its
 * device is gone, as reaping on a closed fd fails.
 */
public final class UsbFs {
    private static final String TAG = "UsbFs";
    private static final int EBADF = -9;
    private static final int ENODEV = -19;
    private static final int EINVAL = -22;
    private static final int EBADMSG = -74;

    /** One native handler: its owner and endpoint, what the app set on it, its frame assembly. */
    public static final class Entry {
        final Object owner;
        final int endpoint;
        /** The device fd. */
        final int fd;
        volatile boolean running;
        volatile boolean restarted;
        volatile boolean snapshot;
        public Surface surface;
        public int mode;
        public int transform;
        public IYuv420Recorder recorder;
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int fid = -1;
        boolean error;
        int frameNumber;

        Entry(Object owner, int fd, int endpoint) {
            this.owner = owner;
            this.fd = fd;
            this.endpoint = endpoint;
        }
    }

    public static final Map<Integer, Entry> handlers = new HashMap<>();
    /** "fd:interface" of the claimed interfaces. */
    private static final Map<String, Integer> claimed = new HashMap<>();
    /** Router handle to its fd. */
    private static final Map<Integer, Integer> routers = new HashMap<>();
    private static int nextHandle;
    /** The fd of the last interface selected on each thread. */
    private static final ThreadLocal<Integer> selectedFd = new ThreadLocal<>();

    private UsbFs() {
    }

    /** Loads the library and returns the app's stream helper. */
    public static StreamHelper init(Context context) {
        return new UvcStreamHelper(context);
    }

    /** 0 = claimed, 1 = already claimed (kept), negative = failed. */
    public static synchronized int claimInterface(int fd, int iface) {
        if (StandInCamera.forFileDescriptor(fd) == null) {
            return ENODEV;
        }
        String key = fd + ":" + iface;
        if (claimed.containsKey(key)) {
            return 1;
        }
        claimed.put(key, 0);
        return 0;
    }

    /** 0 = released, negative = the interface was not claimed. */
    public static synchronized int releaseInterface(int fd, int iface) {
        return claimed.remove(fd + ":" + iface) != null ? 0 : EINVAL;
    }

    /**
     * Selects an alternate setting on the device; negative = failed. As usbfs does, an interface
     * that is not claimed yet is claimed for it.
     */
    public static int setInterface(int fd, int iface, int alternate) {
        StandInCamera camera = StandInCamera.forFileDescriptor(fd);
        if (camera == null) {
            return ENODEV;
        }
        synchronized (UsbFs.class) {
            claimed.put(fd + ":" + iface, alternate);
        }
        selectedFd.set(fd);
        return camera.setInterface(iface, alternate) ? 0 : EINVAL;
    }

    /** Creates the URB router of a device file descriptor and returns its handle. */
    public static synchronized int urbRouter(int fd) {
        int handle = nextHandle++;
        routers.put(handle, fd);
        return handle;
    }

    /**
     * Reaps the packets of the running handlers on fd until urbRouterShutdown(handle): one packet
     * of each handler in turn, as the kernel completes the URBs of the endpoints side by side, so
     * that a video endpoint that always has a frame due does not hold back the audio endpoint.
     */
    public static void runUrbRouter(int handle) {
        while (true) {
            int fd;
            List<Entry> due = new ArrayList<>();
            synchronized (UsbFs.class) {
                Integer routerFd = routers.get(handle);
                if (routerFd == null) {
                    return;
                }
                fd = routerFd;
                for (Entry entry : handlers.values()) {
                    if (entry.running && entry.fd == fd) {
                        due.add(entry);
                    }
                }
            }
            StandInCamera camera = StandInCamera.forFileDescriptor(fd);
            if (camera == null) {
                urbRouterShutdown(handle);
                return;
            }
            boolean reaped = false;
            for (Entry entry : due) {
                byte[] packet;
                // Each read yields one whole payload or null, with no per-packet status or actual
                // length such as usbfs reports for every isochronous packet, so transfer errors
                // never reach assemble; only the header's own bits can spoil a frame.
                if (entry.running && (packet = camera.readPacket(entry.endpoint)) != null) {
                    reaped = true;
                    try {
                        deliver(entry, packet);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "URB callback failed", e);
                    }
                }
            }
            if (!reaped) {
                synchronized (UsbFs.class) {
                    if (routers.containsKey(handle)) {
                        try {
                            // Where a usbfs reap blocks until a URB completes, this polls instead:
                            // when no handler got a packet, it waits 2 ms on the UsbFs.class
                            // monitor, and the notifyAll in urbRouterShutdown ends that wait
                            // early.
                            UsbFs.class.wait(2);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        }
    }

    public static synchronized void urbRouterShutdown(int handle) {
        routers.remove(handle);
        UsbFs.class.notifyAll();
    }

    /** Creates the native handler of a stream handler (video or PCM audio) and returns its handle. */
    public static synchronized int createHandler(Object owner) {
        int endpoint = owner instanceof AbstractVideoStream
                ? ((AbstractVideoStream) owner).streamInfo.descriptor.getAddress()
                : ((PcmAudioUrbHandler) owner).endpoint.getAddress();
        Integer fd = selectedFd.get();
        int handle = nextHandle++;
        handlers.put(handle, new Entry(owner, fd == null ? -1 : fd, endpoint));
        return handle;
    }

    /** Creates the handler of the interrupt (status) endpoint, which reports to callback. */
    public static synchronized int statusHandler(int fd, int endpoint, IUrbCallback callback) {
        if (StandInCamera.forFileDescriptor(fd) == null) {
            return EBADF;
        }
        int handle = nextHandle++;
        handlers.put(handle, new Entry(callback, fd, endpoint));
        return handle;
    }

    /** Starts reading the handler's endpoint; negative = failed. */
    public static synchronized int scheduleUrbs(int handle, int urbCount, int packetCount, int packetSize) {
        Entry entry = handlers.get(handle);
        if (entry == null) {
            return EINVAL;
        }
        if (StandInCamera.forFileDescriptor(entry.fd) == null) {
            return ENODEV;
        }
        // urbCount, packetCount and packetSize are ignored, unlike a usbfs submission that needs
        // them: no URB is allocated, and payload sizes come from the camera's alternate setting.
        entry.restarted = true;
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
        Entry entry = handlers.remove(handle);
        if (entry != null) {
            entry.running = false;
        }
    }

    public static void setSurface(int handle, Surface surface, int mode, int transform) {
        Entry entry = entry(handle);
        synchronized (entry) {
            entry.surface = surface;
            entry.mode = mode;
            entry.transform = transform;
        }
    }

    /** 0 = the transform is applied. */
    public static int setTransform(int handle, int transform) {
        if (transform < 0 || transform > 7) {
            return EINVAL;
        }
        Entry entry = entry(handle);
        synchronized (entry) {
            entry.transform = transform;
        }
        return 0;
    }

    /** Message 1 asks the handler for a still picture of the next frame. */
    public static void sendMessage(int handle, int message) {
        Entry entry;
        synchronized (UsbFs.class) {
            entry = handlers.get(handle);
        }
        if (entry != null && message == 1) {
            entry.snapshot = true;
        }
    }

    public static void setRecorder(int handle, IYuv420Recorder recorder) {
        Entry entry;
        synchronized (UsbFs.class) {
            entry = handlers.get(handle);
        }
        if (entry != null) {
            synchronized (entry) {
                entry.recorder = recorder;
            }
        }
    }

    private static synchronized Entry entry(int handle) {
        Entry entry = handlers.get(handle);
        if (entry == null) {
            throw new IllegalStateException("Invalid handle: " + handle);
        }
        return entry;
    }

    private static void deliver(Entry entry, byte[] packet) {
        long ptsUs = System.nanoTime() / 1000;
        if (entry.owner instanceof IUrbCallback) {
            ((IUrbCallback) entry.owner).onPacket(packet.length, ByteBuffer.wrap(packet));
        } else if (!(entry.owner instanceof AbstractVideoStream)) {
            ((IFrameCallback) entry.owner).onFrame(ByteBuffer.wrap(packet), ptsUs);
        } else {
            assemble(entry, packet, ptsUs);
        }
    }

    /** Adds one UVC payload (header, then data) to the frame being assembled. */
    private static void assemble(Entry entry, byte[] packet, long ptsUs) {
        if (entry.restarted) {
            entry.restarted = false;
            entry.frame.reset();
            entry.fid = -1;
            entry.error = false;
        }
        int headerLength = packet.length < 2 ? 0 : packet[0] & 0xff;
        if (headerLength < 2 || headerLength > packet.length) {
            entry.error = true;
            return;
        }
        int info = packet[1] & 0xff;
        int fid = info & 1;
        if (fid != entry.fid && entry.frame.size() > 0) {
            completeFrame(entry, ptsUs);
        }
        entry.fid = fid;
        if ((info & 0x40) != 0) {
            entry.error = true;
        }
        entry.frame.write(packet, headerLength, packet.length - headerLength);
        if ((info & 2) != 0) {
            completeFrame(entry, ptsUs);
        }
    }

    private static void completeFrame(Entry entry, long ptsUs) {
        byte[] data = entry.frame.toByteArray();
        boolean error = entry.error;
        entry.frame.reset();
        entry.error = false;
        if (data.length == 0 && !error) {
            return;
        }
        int frameNumber = entry.frameNumber++;
        AbstractVideoStream stream = (AbstractVideoStream) entry.owner;
        if (!(stream instanceof MjpegStreamUrbHandler || stream instanceof YuvStreamUrbHandler)) {
            // Encoded video goes to the handler whole; its decoder checks the bitstream.
            if (error) {
                stream.onMsg(EBADMSG, frameNumber, "Payload error bit set");
            } else {
                ((IFrameCallback) stream).onFrame(ByteBuffer.wrap(data), ptsUs);
            }
            return;
        }
        int width = stream.getWidth();
        int height = stream.getHeight();
        int[] argb = error ? null : decode(stream, data, width, height);
        if (argb == null) {
            stream.onMsg(EBADMSG, frameNumber, error ? "Payload error bit set" : "Bad frame: " + data.length + " bytes");
        }
        byte[] jpeg = null;
        synchronized (entry) {
            if (argb != null) {
                draw(entry, argb, width, height);
            }
            IYuv420Recorder recorder = entry.recorder;
            if (recorder != null) {
                record(recorder, argb, width, height, ptsUs);
            }
            if (argb != null && entry.snapshot) {
                entry.snapshot = false;
                if (stream instanceof MjpegStreamUrbHandler) {
                    jpeg = data;
                } else {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
                            .compress(Bitmap.CompressFormat.JPEG, 95, out);
                    jpeg = out.toByteArray();
                }
            }
        }
        if (jpeg != null) {
            stream.viewModel.setAudioSink(new SnapshotMessage(0, jpeg));
        }
    }

    /** The frame as ARGB pixels, or null when it is not a whole picture of the stream's size. */
    private static int[] decode(AbstractVideoStream stream, byte[] data, int width, int height) {
        if (stream instanceof MjpegStreamUrbHandler) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                return null;
            }
            int[] argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            return argb;
        }
        if (((YuvStreamUrbHandler) stream).imageFormat != 20 || data.length != width * height * 2) {
            return null;
        }
        // YUY2: Y0 U Y1 V for each pair of pixels; BT.601 limited range.
        int[] argb = new int[width * height];
        for (int i = 0, p = 0; p < argb.length; i += 4, p += 2) {
            int u = (data[i + 1] & 0xff) - 128;
            int v = (data[i + 3] & 0xff) - 128;
            argb[p] = rgb(data[i] & 0xff, u, v);
            argb[p + 1] = rgb(data[i + 2] & 0xff, u, v);
        }
        return argb;
    }

    private static int rgb(int y, int u, int v) {
        int c = 298 * (y - 16);
        return Color.rgb(clamp((c + 409 * v + 128) >> 8), clamp((c - 100 * u - 208 * v + 128) >> 8),
                clamp((c + 516 * u + 128) >> 8));
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : Math.min(value, 255);
    }

    private static void draw(Entry entry, int[] argb, int width, int height) {
        Surface surface = entry.surface;
        if (surface == null || !surface.isValid()) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas;
        try {
            canvas = surface.lockHardwareCanvas();
        } catch (RuntimeException e) {
            Log.w(TAG, "lock surface failed", e);
            return;
        }
        try {
            int transform = entry.transform;
            Matrix matrix = new Matrix();
            matrix.setTranslate(-width / 2f, -height / 2f);
            matrix.postScale((transform & 1) != 0 ? -1 : 1, (transform & 2) != 0 ? -1 : 1);
            boolean rotate = (transform & 4) != 0;
            if (rotate) {
                matrix.postRotate(90);
            }
            matrix.postScale(canvas.getWidth() / (float) (rotate ? height : width),
                    canvas.getHeight() / (float) (rotate ? width : height));
            matrix.postTranslate(canvas.getWidth() / 2f, canvas.getHeight() / 2f);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        } finally {
            surface.unlockCanvasAndPost(canvas);
        }
    }

    /** Fills the recorder's next YUV420 image (BT.601 limited range), or reports a failed frame. */
    private static void record(IYuv420Recorder recorder, int[] argb, int width, int height, long ptsUs) {
        Image image = recorder.nextImage();
        if (image == null) {
            return;
        }
        if (argb == null) {
            recorder.queueImage(ptsUs, -1);
            return;
        }
        Image.Plane[] planes = image.getPlanes();
        int w = Math.min(width, image.getWidth());
        int h = Math.min(height, image.getHeight());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                put(planes[0], x, y, ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    put(planes[1], x / 2, y / 2, ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    put(planes[2], x / 2, y / 2, ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        recorder.queueImage(ptsUs, image.getWidth() * image.getHeight() * 3 / 2);
    }

    private static void put(Image.Plane plane, int x, int y, int value) {
        plane.getBuffer().put(y * plane.getRowStride() + x * plane.getPixelStride(), (byte) value);
    }
}
