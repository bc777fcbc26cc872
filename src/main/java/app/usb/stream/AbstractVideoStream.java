/*
 * Base class for a USB video stream handler. The constructor builds a MediaFormat sized from the
 * stream's frame descriptor, and the methods pass errors, state changes, output surfaces and
 * rotation on to the view model or to UsbFs, using the inherited handle. onStart cancels any
 * pending shutdown task on the main handler before it posts a state update. Rotation is kept as a
 * code that getRotationDegrees maps to degrees, and applyTransform replaces it only when the
 * native call returns 0.
 */
package app.usb.stream;

import urb.UrbHandler;

import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.lorsalor.usb.camera.StreamStateUpdater;
import com.lorsalor.usb.camera.StreamViewModel;
import com.lorsalor.usb.desc.video.FrameDesc;
import com.lorsalor.usb.fs.UsbFs;

public abstract class AbstractVideoStream extends UrbHandler {
    public static final int FLAG_NONE = 0;
    public final StreamFormat streamInfo;
    public final int pixelFormat;
    public final StreamViewModel viewModel;
    public final MediaFormat format;
    public Surface outputSurface;
    public int rotation;

    public AbstractVideoStream(StreamFormat streamInfo, int rotation, String mime, int pixelFormat, StreamViewModel viewModel) {
        super(FLAG_NONE);
        this.streamInfo = streamInfo;
        this.rotation = rotation;
        this.pixelFormat = pixelFormat;
        this.viewModel = viewModel;

        FrameDesc frame = streamInfo.frame;
        MediaFormat format = MediaFormat.createVideoFormat(mime, frame.getWidth(), frame.getHeight());
        this.format = format;
        // Priority 0 asks the codec for real-time priority.
        format.setInteger(MediaFormat.KEY_PRIORITY, 0);
    }

    @Override
    public final void queueFailed() {
        viewModel.onStreamError(handle, -101, 0, "Queue Urbs Failed");
    }

    @Override
    public synchronized void onStart() {
        super.onStart();
        StreamViewModel model = viewModel;
        Handler handler = model.mainHandler;
        // Removing the queued shutdown first keeps a shutdown posted earlier from running after
        // this start.
        handler.removeCallbacks(model.shutdownTask);
        handler.post(new StreamStateUpdater(model, this, 1));
    }

    public void sendMessage() {
        UsbFs.sendMessage(handle, 1);
    }


    public void onMsg(int errorCode, int frameNumber, String message) {
        viewModel.onStreamError(handle, errorCode, frameNumber, message);
    }

    /**
     * Maps the stored rotation code to degrees: 4 gives 90, 1 or 3 gives 180, 7 gives 270, and any
     * other value, including 0, gives 0.
     */
    public int getRotationDegrees() {
        switch (rotation) {
            case 4:
                return 90;
            case 1:
            case 3:
                return 180;
            case 7:
                return 270;
        }
        return 0;
    }

    public final int getHeight() {
        return streamInfo.frame.getHeight();
    }

    public final int getWidth() {
        return streamInfo.frame.getWidth();
    }
    public boolean canSetSurface() {
        return isApi26OrLater();
    }

    public boolean isApi26OrLater() {
        return Build.VERSION.SDK_INT >= 26;
    }

    /**
     * Hands the surface, pixel format and current rotation to native code, and any exception is
     * logged and reported as false. The outputSurface field is not written here.
     */
    public synchronized boolean setOutputSurface(Surface surface) {
        try {
            UsbFs.setSurface(handle, surface, pixelFormat, rotation);
            return true;
        } catch (Exception e) {
            Log.w("h", "setSurface() failed", e);
            return false;
        }
    }
    public synchronized boolean applyTransform(int rotation) {
        try {
            // The field changes only on a 0 result, so a call that fails or throws keeps the
            // earlier rotation.
            if (UsbFs.setTransform(handle, rotation) == 0) {
                this.rotation = rotation;
                return true;
            }
        } catch (Exception e) {
            Log.w("h", "setTransform() failed", e);
        }
        return false;
    }
}
