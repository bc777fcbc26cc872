/*
 * Base for encoders that feed the MP4 recorder through an asynchronous MediaCodec. The constructor
 * creates the codec by name, registers this object as its callback, configures it as an encoder
 * and starts it. Free input buffer indices collect in pendingInputs, where subclasses take them to
 * fill and then hand them back through queueInput. Encoded output is copied and enqueued to the
 * recorder on trackIndex, which is set when the codec first reports its output format. End of
 * stream releases the codec and shuts the muxer down, and a codec error is stored on the recorder
 * before all tracks are stopped.
 */
package com.lorsalor.usb.camera;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.lorsalor.logging.AppLog;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encode with given encoder name
 */
public abstract class VideoRecorderCodec extends MediaCodec.Callback implements StreamControl {
    public final Mp4Recorder muxer;
    public final MediaCodec codec;
    /**
     * Holds input buffer indices the codec has made available but that have not been queued yet,
     * including indices that queueInput handed back for early input.
     */
    public final IntQueue pendingInputs;
    public int trackIndex;

    public VideoRecorderCodec(Mp4Recorder muxer, MediaFormat mediaFormat, String mediaEncoderName) {
        MediaCodec createByCodecName = null;
        this.muxer = muxer;
        try {
            createByCodecName = MediaCodec.createByCodecName(mediaEncoderName);
            this.codec = createByCodecName;
            this.pendingInputs = new IntQueue(1);
            this.trackIndex = -1;
            // MediaCodec needs the callback set before configure() to run in asynchronous mode.
            // The flag 1 passed to configure() is the encode flag.
            createByCodecName.setCallback(this);
            createByCodecName.configure(mediaFormat, null, null, 1);
            createByCodecName.start();
        } catch (IOException e) {
            // Only createByCodecName throws IOException, so no codec exists yet to release. The
            // throw keeps the final fields definitely assigned on this path.
            throw sneakyThrow(e);
        } catch (RuntimeException e) {
            // A codec that fails to configure or start is released before construction fails.
            if (createByCodecName != null) {
                createByCodecName.release();
            }
            throw e;
        }
    }

    @Override // StreamControl
    public final boolean isRunning() {
        return this.trackIndex != -1;
    }

    // Called from MediaCodec callback
    public void onShutdown() {
        AppLog.info("VideoRecorder", "Shutdown " + getClass().getSimpleName());
    }

    public final void queueInput(int index, int size, long ptsUs) {
        long startPtsUs = muxer.startPtsUs;
        // Input older than the recorder's start time is not encoded, and its buffer index goes
        // back to pendingInputs for reuse. For example, with a start of 1,000,000 us, ptsUs
        // 999,000 is recycled and ptsUs 1,020,000 is queued at 20,000 us.
        if (ptsUs >= startPtsUs) {
            this.codec.queueInputBuffer(index, 0, size, ptsUs - startPtsUs, 0);
        } else {
            this.pendingInputs.put(index);
            StringBuilder sb = new StringBuilder();
            sb.append("Early Input.  Dumping. {");
            sb.append("track=");
            sb.append(this.trackIndex);
            sb.append(", ptsUs=");
            sb.append(ptsUs);
            sb.append(", ptsUsOffset=");
            sb.append(this.muxer.startPtsUs);
            sb.append(", index=");
            sb.append(index);
            sb.append(", size=");
            sb.append(size);
            sb.append('}');
            AppLog.warning("VideoRecorder", sb.toString(), null);
        }
    }

    @Override
    public final void onError(MediaCodec codec, MediaCodec.CodecException e) {
        Mp4Recorder cameraConnection = muxer;
        cameraConnection.error = e;
        cameraConnection.stopTracks();
    }

    @Override
    public final void onInputBufferAvailable(MediaCodec codec, int pendingIndex) {
        this.pendingInputs.put(pendingIndex);
    }

    /**
     * @param codec     The MediaCodec object.
     * @param index     The index of the output buffer that has become available; decode,
     *                  release, or render the buffer.
     * @param info      The BufferInfo associated with the buffer.
     */
    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        try {
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) ==
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                this.codec.release();
                muxer.shutdownMuxer();
                onShutdown();
                return;
            }
            ByteBuffer outputBuffer = this.codec.getOutputBuffer(index);
            if (outputBuffer != null) {
                Mp4Recorder muxer = this.muxer;
                // Copying into a heap buffer lets the codec buffer be released at once while the
                // recorder keeps the data. Timestamps were already rebased in queueInput, so they
                // pass through unchanged.
                ByteBuffer allocate = ByteBuffer.allocate(outputBuffer.remaining());
                allocate.put(outputBuffer);
                allocate.flip();
                codec.releaseOutputBuffer(index, false);
                Mp4Recorder.enqueueFrame(muxer, this.trackIndex, allocate, info.presentationTimeUs, info.flags);
            }
        } catch (IllegalStateException e) {
            Log.d("VideoRecorder", "Timing issue???", e);
        }
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        // Only the first format change adds a track. If addTrack fails, trackIndex stays -1 and
        // isRunning stays false.
        if (this.trackIndex == -1) {
            try {
                int addTrack = this.muxer.muxer.addTrack(format);
                this.trackIndex = addTrack;
                StringBuilder sb = new StringBuilder();
                sb.append("addTrack() {index=");
                sb.append(addTrack);
                sb.append(", format=");
                sb.append(format);
                sb.append('}');
                Log.d("VideoRecorder", sb.toString());
            } catch (IllegalStateException e) { Log.d("VideoRecorder", "addTrack() failed", e); }
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
