/*
 * Decodes compressed frames from a MediaCodecUrbHandler with an asynchronous MediaCodec whose
 * callbacks run on a dedicated HandlerThread. The codec reports free input indexes through
 * onInputBufferAvailable into a bounded queue, and onFrame takes one, copies the frame in and
 * queues it. setSurface configures and starts the codec on the first call, using an ImageReader
 * surface that discards images when no surface is given, and after that switches surfaces in
 * place. Output for a real surface is released with a render time of the presentation time plus a
 * measured latency, while output for the ImageReader is released unrendered.
 */
package app.usb.stream;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.lorsalor.logging.AppLog;
import com.lorsalor.usb.fs.uvc.IFlagFrameCallback;
import com.lorsalor.usb.fs.uvc.MediaCodecUrbHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public final class MediaCodecFrameCallback extends MediaCodec.Callback implements ImageReader.OnImageAvailableListener, IFlagFrameCallback {
    public final MediaCodecUrbHandler urbHandler;
    public final ArrayList<Long> latencies = new ArrayList<>();
    public final MediaCodec codec;
    public final HandlerThread callbackThread;
    public final long pollTimeoutUs;
    public final ImageReader imageReader;
    public Surface imageSurface;
    public Surface surface;
    public Handler handler;
    public boolean started = false;
    public int frameCount;
    public final ArrayBlockingQueue<Integer> inputIndexes = new ArrayBlockingQueue<>(32);
    public long keyFrameTime = Long.MIN_VALUE;
    public long latencyNanos = Long.MIN_VALUE;
    public final String tag = getClass().getSimpleName();


    public MediaCodecFrameCallback(MediaCodecUrbHandler urbHandler) throws IOException {
        this.urbHandler = urbHandler;
        // Microseconds onFrame waits for an input buffer. Example: frameInterval 200000 gives 10000 us.
        pollTimeoutUs = urbHandler.streamInfo.frameInterval / 20L;

        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaFormat format = urbHandler.format;
        // findDecoderForFormat returns null when no regular codec handles this MIME type and size,
        // which becomes the IOException below.
        String codecName = mediaCodecList.findDecoderForFormat(format);

        String mime = format.getString(MediaFormat.KEY_MIME);
        int width = format.getInteger(MediaFormat.KEY_WIDTH);

        if (codecName == null) {
            throw new IOException("Unsupported format: " + mime + " (" + width + "x"
                    + format.getInteger(MediaFormat.KEY_HEIGHT) + ")");
        }
        codec = MediaCodec.createByCodecName(codecName);
        callbackThread = new HandlerThread("MediaCodecFrameCallback");
        int rotationDegrees = urbHandler.getRotationDegrees();
        MediaFormat mCodecFormat = urbHandler.format;
        // This is the handler's own format object, so these keys are already set when setSurface
        // passes it to configure.
        mCodecFormat.setInteger("rotation-degrees", rotationDegrees);
        if (Build.VERSION.SDK_INT >= 30) {
            mCodecFormat.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
        }
        // One PRIVATE-format slot; onImageAvailable closes each image at once to free it.
        imageReader = ImageReader.newInstance(urbHandler.getWidth(), urbHandler.getHeight(), ImageFormat.PRIVATE, 1);
        imageReader.setOnImageAvailableListener(this, new Handler(Looper.getMainLooper()));

        // The thread must be running before setSurface asks it for its looper.
        callbackThread.start();
    }

    public final Integer pollInput(long timeoutUs) {
        try {
            return inputIndexes.poll(timeoutUs, TimeUnit.MICROSECONDS);
        } catch (InterruptedException e) {
            AppLog.logger.logp(Level.SEVERE, tag, "onFrame", "interrupted", new Object[0]);
            return null;
        }
    }

    public final boolean feedInput() {
        setSurface(surface);
        // Waits up to one second for a free input index and puts it straight back, so this only
        // checks that the codec offers buffers; the result is then whether the codec has started.
        Integer index = pollInput(TimeUnit.SECONDS.toMicros(1));
        if (index == null) {
            AppLog.error(tag, "Failed to queue input buffers", null);
            return false;
        }
        inputIndexes.add(index);
        return started;
    }

    public final void releaseOutput(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo bufferInfo) {
        long now = System.nanoTime();
        long latencyNanos = this.latencyNanos;
        // Until an estimate is fixed, each output frame adds a sample. The estimate is fixed at
        // the key frame that onFrame records, or once the list holds 65 samples.
        if (latencyNanos == Long.MIN_VALUE) {
            // Estimate the latency as the median of the samples seen so far, plus a margin
            if (bufferInfo.presentationTimeUs != keyFrameTime && latencies.size() <= 64) {
                // The sample is the time from presentation to now, with microseconds converted to
                // nanoseconds.
                Long latency = now - bufferInfo.presentationTimeUs * 1000;
                // Inserting at the binary-search point keeps the list sorted, so the middle
                // element is the median. Example: samples of 5, 9 and 7 ms end up as 5, 7, 9,
                // index 1 picks 7 ms, and adding 8 ms gives 15 ms.
                int index1 = Collections.binarySearch(latencies, latency);
                if (index1 < 0) {
                    index1 = -index1 - 1;
                }
                latencies.add(index1, latency);
                latencyNanos = latencies.get(latencies.size() / 2) + TimeUnit.MILLISECONDS.toNanos(8);
            } else {
                latencyNanos = latencies.get(latencies.size() / 2) + TimeUnit.MILLISECONDS.toNanos(8);
                this.latencyNanos = latencyNanos;
                latencies.clear();
            }
        }
        // With a 15 ms latency, a frame at 1,000,000 us renders at 1,015,000,000 ns.
        long renderTimeNs = latencyNanos + bufferInfo.presentationTimeUs * 1000;
        try {
            codec.releaseOutputBuffer(index, renderTimeNs);
        } catch (IllegalStateException e) {
            Log.e(tag, "releaseOutputBuffer()", e);
        }
    }

    public final boolean setSurface(Surface newSurface) {
        Log.d(tag, "setSurface: " + newSurface);
        Surface surface = newSurface;
        // A null request is replaced by the ImageReader surface, fetched again when the cached one
        // is missing or invalid, so the codec still gets a target.
        if (newSurface == null) {
            if (imageSurface == null || !imageSurface.isValid()) {
                imageSurface = imageReader.getSurface();
            }
            surface = imageSurface;
        }
        // Before the first start, the codec's callbacks are bound to the HandlerThread looper and
        // it is configured with the chosen surface; after that, only the output surface is
        // switched.
        if (!started) {
            if (started) {
                stopCodec();
            }
            this.surface = surface;

            if (!started && surface != null) {
                handler = new Handler(callbackThread.getLooper());
                codec.setCallback(this, handler);
                codec.configure(urbHandler.format, surface, null, 0);
                codec.start();
                started = true;
            }
            return true;
        }
        try {
            // setOutputSurface changes the target of the running codec without reconfiguring it;
            // if the surface is rejected, the old one stays in use and false is returned.
            codec.setOutputSurface(surface);
            this.surface = surface;
            return true;
        } catch (IllegalArgumentException e) {
            Log.e(tag, "setOutputSurface()", e);
            return false;
        }
    }

    /**
     * Clears pending callbacks on the codec thread, then stops the codec under its lock. An
     * IllegalStateException from stop leaves started and the index queue unchanged; otherwise
     * stale indexes are dropped, since they belong to the stopped session.
     */
    public final void stopCodec() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        synchronized (this) {
            try {
                synchronized (codec) {
                    codec.stop();
                }
                inputIndexes.clear();
                started = false;
            } catch (IllegalStateException e) {
            }
        }
    }

    @Override
    public void onError(MediaCodec mediaCodec, MediaCodec.CodecException codecException) {
        // Recoverable errors are only logged; any other error goes to the handler's onMsg with the
        // current frame count.
        if (codecException.isRecoverable()) {
            AppLog.error(tag, "onMsgV() Trans: " + codecException.isTransient() + "  Recov: " + codecException.isRecoverable(), codecException);
            return;
        }
        urbHandler.onMsg(-100, frameCount, "CodecException: " + codecException.getMessage());
    }

    @Override
    public void onFrame(ByteBuffer frame, long presentationTimeUs, byte flags) {
        frameCount++;
        // Waits at most pollTimeoutUs; if no index comes in time, the frame is dropped and logged.
        Integer index = pollInput(pollTimeoutUs);
        if (index == null) {
            AppLog.logger.logp(Level.SEVERE, tag, "onFrame", "no buffer: frame=%d, bytes=%d, flags=%d", new Object[]{frameCount, frame.remaining(), flags});
            return;
        }

        // Locking the codec, as stopCodec does, keeps input from being written while the codec
        // stops.
        synchronized (codec) {
            ByteBuffer byteBuffer = codec.getInputBuffer(index);
            if (byteBuffer == null) {
                return;
            }
            byteBuffer.put(frame);
            // Bit 1 is MediaCodec's key-frame flag. The first key frame after at least 16 latency
            // samples becomes the point at which releaseOutput fixes its estimate.
            if (keyFrameTime == Long.MIN_VALUE && (flags & 1) > 0 && latencies.size() >= 16) {
                keyFrameTime = presentationTimeUs;
            }
            // getInputBuffer returns a cleared buffer, so the position after put equals the frame
            // length.
            codec.queueInputBuffer(index, 0, byteBuffer.position(), presentationTimeUs, flags);
        }
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        Image image = imageReader.acquireLatestImage();
        if (image != null) {
            image.close();
        }
    }

    @Override
    public void onInputBufferAvailable(MediaCodec mediaCodec, int i) {
        // Each free index waits here until onFrame or feedInput takes it.
        inputIndexes.add(i);
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec mediaCodec, int i, MediaCodec.BufferInfo bufferInfo) {
        // Frames for a real surface are rendered at a computed time, while frames for the
        // ImageReader surface are dropped without rendering.
        if (surface != imageSurface) {
            releaseOutput(mediaCodec, i, bufferInfo);
        } else {
            codec.releaseOutputBuffer(i, false);
        }
    }

    @Override
    public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {

    }
}
