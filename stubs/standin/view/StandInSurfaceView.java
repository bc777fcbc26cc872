package standin.view;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for the display's surface behind a SurfaceView, which Robolectric does not have. The
 * holder's surface belongs to an RGBA_8888 ImageReader the size of the view (or of setFixedSize):
 * it is created when the view is laid out, visible and attached, resized with the view, recreated
 * when the format changes and destroyed when the view hides or detaches, with the holder callbacks
 * on the main thread as Android fires them. Each frame posted on the surface is read back with
 * acquireNextImage and kept as {@link #lastFrame()}, which {@link StandInPixelCopy} copies.
 */
@Implements(SurfaceView.class)
public class StandInSurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final Holder holder = new Holder();

    public static StandInSurfaceView of(SurfaceView view) {
        return Shadow.extract(view);
    }

    /** The last frame drawn on the surface, or null; frameCount() counts the frames. */
    public Bitmap lastFrame() {
        return holder.lastFrame;
    }

    public int frameCount() {
        return holder.frames;
    }

    private static final Set<Holder> HOLDERS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /** The last frame drawn on a surface of a SurfaceView, or null. */
    static Bitmap lastFrameOf(Surface surface) {
        synchronized (HOLDERS) {
            for (Holder holder : HOLDERS) {
                ImageReader reader = holder.reader;
                if (reader != null && reader.getSurface() == surface) {
                    return holder.lastFrame;
                }
            }
        }
        return null;
    }

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** Android calls this on layout and on visibility changes. */
    @Implementation
    protected void updateSurface() {
        boolean visible = view.isAttachedToWindow() && view.getWindowVisibility() == View.VISIBLE
                && view.getVisibility() == View.VISIBLE;
        int width = holder.fixedWidth > 0 ? holder.fixedWidth : view.getWidth();
        int height = holder.fixedHeight > 0 ? holder.fixedHeight : view.getHeight();
        holder.update(visible && width > 0 && height > 0, width, height);
    }

    @Implementation
    protected void onDetachedFromWindow() {
        holder.update(false, 0, 0);
        reflector(ViewReflector.class, view).onDetachedFromWindow();
    }

    /**
     * Where red is in a pixel of the reader's buffers: the host's graphics library may keep its
     * native byte order (BGRA) under the RGBA_8888 name, so one red pixel is drawn to find out.
     */
    private static int red = -1;

    private static synchronized int redOffset() {
        if (red < 0) {
            ImageReader probe = ImageReader.newInstance(1, 1, PixelFormat.RGBA_8888, 1);
            Canvas canvas = probe.getSurface().lockHardwareCanvas();
            canvas.drawColor(0xffff0000);
            probe.getSurface().unlockCanvasAndPost(canvas);
            Image image = probe.acquireNextImage();
            red = (image.getPlanes()[0].getBuffer().get(0) & 0xff) == 0xff ? 0 : 2;
            image.close();
            probe.close();
        }
        return red;
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        void onDetachedFromWindow();
    }

    final class Holder implements SurfaceHolder {
        final List<Callback> callbacks = new ArrayList<>();
        int format = PixelFormat.RGB_565;
        int fixedWidth;
        int fixedHeight;
        ImageReader reader;
        HandlerThread readerThread;
        volatile Bitmap lastFrame;
        volatile int frames;
        Surface none;

        Holder() {
            HOLDERS.add(this);
        }

        void update(boolean exists, int width, int height) {
            if (reader != null && (!exists || reader.getWidth() != width || reader.getHeight() != height)) {
                if (!exists) {
                    destroy();
                    return;
                }
                // A new size gets a new buffer queue; the app sees surfaceChanged with the new size.
                ImageReader old = reader;
                create(width, height, false);
                synchronized (this) {
                    old.close();
                }
                return;
            }
            if (reader == null && exists) {
                create(width, height, true);
            }
        }

        private void create(int width, int height, boolean created) {
            if (readerThread == null) {
                readerThread = new HandlerThread("StandInSurfaceView");
                readerThread.setDaemon(true);
                readerThread.start();
            }
            // The buffers are always RGBA_8888 whatever setFormat asked for; only the format
            // passed to surfaceChanged follows it.
            reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3);
            reader.setOnImageAvailableListener(this::readBack, new Handler(readerThread.getLooper()));
            // Callbacks that implement SurfaceHolder.Callback2 never get surfaceRedrawNeeded here,
            // though Android calls it after the surface is created or resized.
            for (Callback callback : new ArrayList<>(callbacks)) {
                if (created) {
                    callback.surfaceCreated(this);
                }
                callback.surfaceChanged(this, format, width, height);
            }
        }

        private void destroy() {
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.surfaceDestroyed(this);
            }
            synchronized (this) {
                reader.close();
            }
            reader = null;
        }

        private synchronized void readBack(ImageReader source) {
            Image image;
            try {
                image = source.acquireNextImage();
            } catch (IllegalStateException e) {
                return;
            }
            if (image == null) {
                return;
            }
            try {
                int red = redOffset();
                Image.Plane plane = image.getPlanes()[0];
                int width = image.getWidth();
                int height = image.getHeight();
                ByteBuffer pixels = plane.getBuffer();
                int[] argb = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        int at = y * plane.getRowStride() + x * plane.getPixelStride();
                        argb[y * width + x] = 0xff000000 | (pixels.get(at + red) & 0xff) << 16
                                | (pixels.get(at + 1) & 0xff) << 8 | (pixels.get(at + 2 - red) & 0xff);
                    }
                }
                lastFrame = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
                frames++;
            } finally {
                image.close();
            }
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            // Always false, whereas on Android it is true while the holder's callbacks run for a
            // surface that is being created or changed.
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
            fixedWidth = width;
            fixedHeight = height;
            updateSurface();
        }

        @Override
        public void setSizeFromLayout() {
            setFixedSize(0, 0);
        }

        /** A new format gets a new surface, as on Android. */
        @Override
        public void setFormat(int format) {
            if (format != this.format) {
                this.format = format;
                if (reader != null) {
                    int width = reader.getWidth();
                    int height = reader.getHeight();
                    destroy();
                    update(true, width, height);
                }
            }
        }

        /**
         * Ignored, where the platform's holder passes the flag on to the view's setKeepScreenOn.
         */
        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            // Returns a hardware canvas, where Android's SurfaceHolder.lockCanvas gives a software
            // one.
            return reader == null ? null : reader.getSurface().lockHardwareCanvas();
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // The dirty rectangle is neither used nor updated; the whole surface is locked every
            // time.
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            reader.getSurface().unlockCanvasAndPost(canvas);
        }

        @Override
        public Rect getSurfaceFrame() {
            return reader == null ? new Rect() : new Rect(0, 0, reader.getWidth(), reader.getHeight());
        }

        @Override
        public Surface getSurface() {
            // Android's holder hands out one Surface for the view's whole life and swaps its
            // buffers, but here each reader has its own, so a Surface kept from before a resize or
            // a format change stays tied to the closed reader.
            if (reader != null) {
                return reader.getSurface();
            }
            if (none == null) {
                // Like Android's, the holder's surface is never null; without a buffer queue it is
                // not valid.
                none = new Surface();
            }
            return none;
        }
    }
}
