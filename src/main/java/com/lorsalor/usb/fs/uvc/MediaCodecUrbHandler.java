/*
 * Handles an H.264 or H.265 stream, chosen by the format's FourCC, for both display and recording.
 * The native handler created in start() delivers access units to onFrame. onFrame scans each unit
 * for start codes, marks key frames, keeps the newest parameter sets in nalUnits, and then copies
 * the frame for a FrameDeliveryTask. That task runs on the worker executor, or on the calling
 * thread before one is set. The lifecycle methods are synchronized and pass each call to both the
 * base stream and the decoder wrapper.
 */
package com.lorsalor.usb.fs.uvc;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.PixelCopy;
import android.view.Surface;

import com.lorsalor.usb.camera.H26xTrackHandler;
import com.lorsalor.usb.camera.StreamViewModel;
import com.lorsalor.usb.fs.UsbFs;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import app.usb.stream.AbstractVideoStream;
import app.usb.stream.FrameDeliveryTask;
import app.usb.stream.MediaCodecFrameCallback;
import app.usb.stream.PixelCopyListener;
import app.usb.stream.StreamFormat;

/**
 * H.264/H.265 stream: each complete access unit from the native handler (onFrame) keeps its
 * parameter-set NAL units, then goes to the recorder track (frameCallback) and to the display
 * decoder through a FrameDeliveryTask.
 */
public final class MediaCodecUrbHandler extends AbstractVideoStream implements IFrameCallback {
    /** SPS, PPS for H.264; VPS, SPS, PPS for H.265. */
    public final int[] requiredNalTypes;
    /** The latest NAL unit of each required type, with its start code. */
    public final Map<Integer, ByteBuffer> nalUnits = new ConcurrentHashMap<>();
    /**
     * Set once from the FourCC. It selects how the NAL header is parsed, which types count as key
     * frames and which types are kept.
     */
    public final boolean hevc;
    /**
     * Wraps the display decoder: start feeds it, stop stops it, and release frees its codec and
     * callback thread.
     */
    public final MediaCodecFrameCallback decoder;
    /**
     * volatile, so a track handler set on one thread is seen by the thread that delivers frames.
     */
    public volatile H26xTrackHandler frameCallback;
    /**
     * Null until start(); while it is null, onFrame runs delivery on the calling thread.
     */
    public ScheduledExecutorService worker;

    public MediaCodecUrbHandler(StreamFormat streamInfo, int rotation, StreamViewModel viewModel) throws IOException {
        // The base gets HEVC for the FourCC H265 and AVC for anything else.
        super(streamInfo, rotation, "H265".equals(streamInfo.format.getFourCc()) ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC,
                0, viewModel);
        hevc = "H265".equals(streamInfo.format.getFourCc());
        requiredNalTypes = hevc ? new int[]{32, 33, 34} : new int[]{7, 8};
        decoder = new MediaCodecFrameCallback(this);
    }

    @Override
    public synchronized boolean start(ScheduledExecutorService worker) {
        super.start(worker);
        this.worker = worker;
        // A handle from an earlier start is reused; a new native handler is created only when no
        // valid one exists.
        if (!isValidHandle(handle)) {
            handle = UsbFs.createHandler(this);
        }
        decoder.feedInput();
        // Schedules the format's URB count and packet size on the same executor that delivers
        // frames.
        scheduleUrbs(streamInfo.getUrbCount(), 0, streamInfo.getPacketSize(), worker);
        // Returns false when no native handler could be created, even after the decoder and URBs
        // were set up.
        return isValidHandle(handle);
    }

    @Override
    public synchronized void stop() {
        super.stop();
        decoder.stopCodec();
    }

    @Override
    public synchronized void release() {
        super.release();
        // The codec and its callback thread are freed after the base release. quitSafely lets
        // callbacks that are already due run first.
        decoder.codec.release();
        decoder.callbackThread.quitSafely();
    }

    /**
     * The decoder turns the picture by the format's rotation-degrees, which it reads when it is
     * configured (on its next start).
     */
    @Override
    public synchronized boolean applyTransform(int rotation) {
        if (!super.applyTransform(rotation)) {
            return false;
        }
        format.setInteger(MediaFormat.KEY_ROTATION, getRotationDegrees());
        return true;
    }

    @Override
    public synchronized boolean setOutputSurface(Surface surface) {
        return decoder.setSurface(surface);
    }

    /**
     * The decoded picture is not visible to the native side, so the still is copied from the
     * decoder's output surface.
     */
    @Override
    public void sendMessage() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        // The bitmap uses the stream's size in ARGB_8888. PixelCopyListener receives it and the
        // copy result on the main handler.
        PixelCopy.request(decoder.surface, bitmap, new PixelCopyListener(viewModel, bitmap), viewModel.mainHandler);
    }

    /** One access unit in Annex B form; the buffer is only read during the call. */
    @Override
    public void onFrame(ByteBuffer frame, long presentationTimeUs) {
        byte flags = 0;
        int limit = frame.limit();
        int nalStart = -1;
        // i runs up to and including limit, so the last unit is closed at the end of the buffer.
        // Example: in 00 00 00 01 67 … 00 00 00 01 68, the code found at index 1 opens a unit at
        // index 4, and the next code closes it.
        for (int i = frame.position(); i <= limit; i++) {
            // A NAL unit starts after 00 00 01 and ends at the next start code or the end.
            boolean startCode = i + 3 <= limit && frame.get(i) == 0 && frame.get(i + 1) == 0 && frame.get(i + 2) == 1;
            if (!startCode && i < limit) {
                continue;
            }
            if (nalStart >= 0) {
                int end = i;
                // The zero just before a start code is the first byte of a four-byte code 00 00 00
                // 01, so it is not part of the unit.
                if (startCode && end > nalStart && frame.get(end - 1) == 0) {
                    end--;
                }
                int header = frame.get(nalStart) & 0xff;
                // H.265 keeps the type in bits 1–6 of the first header byte and H.264 in bits 0–4.
                // Header 0x40 gives 32 for H.265, and 0x67 gives 7 for H.264.
                int type = hevc ? (header >> 1) & 0x3f : header & 0x1f;
                // An H.264 IDR slice (5) or an H.265 IRAP type (16–21) marks the whole access unit
                // as a key frame.
                if (hevc ? (type >= 16 && type <= 21) : type == 5) {
                    flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                }
                for (int required : requiredNalTypes) {
                    if (required == type) {
                        // putInt(1) writes the big-endian start code 00 00 00 01 ahead of the
                        // unit, and flip() makes it readable. A later unit of the same type
                        // replaces this one.
                        ByteBuffer nal = ByteBuffer.allocate(end - nalStart + 4);
                        nal.putInt(1);
                        ByteBuffer source = frame.duplicate();
                        source.limit(end).position(nalStart);
                        nal.put(source);
                        nal.flip();
                        nalUnits.put(type, nal);
                    }
                }
            }
            // i += 2 plus the loop's i++ lands on the first header byte after the three start-code
            // bytes.
            nalStart = i + 3;
            i += 2;
        }
        // The whole frame is copied, parameter sets included, because the caller's buffer is only
        // valid during this call. duplicate() leaves the caller's position unchanged.
        ByteBuffer copy = ByteBuffer.allocate(frame.remaining());
        copy.put(frame.duplicate());
        copy.flip();
        FrameDeliveryTask task = new FrameDeliveryTask(this, copy, presentationTimeUs, flags);
        ScheduledExecutorService worker = this.worker;
        if (worker != null) {
            worker.execute(task);
        } else {
            task.run();
        }
    }
}
