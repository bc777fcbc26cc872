/*
 * Feeds an H.264 or H.265 camera stream straight into the MP4 recorder as a muxer track, without
 * re-encoding. The constructor registers this object as the stream handler's frame callback and
 * takes the frame rate from the negotiated probe settings. isRunning turns true once the handler
 * holds one NAL unit per required type. start then copies those units into the track format as
 * codec-specific data and adds the track. onFrame drops frames until the first key frame, starts
 * the recorder on it and rebases every later timestamp to it; stop detaches the callback and shuts
 * the muxer down.
 */
package com.lorsalor.usb.camera;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.lorsalor.logging.AppLog;
import com.lorsalor.usb.desc.video.FrameDesc;
import com.lorsalor.usb.fs.uvc.IFlagFrameCallback;
import com.lorsalor.usb.fs.uvc.MediaCodecUrbHandler;

import java.nio.ByteBuffer;

/**
 * Control an H26x Stream (as orchestrated by the recorder)
 */
public final class H26xTrackHandler implements StreamControl, IFlagFrameCallback {
    private static final String TAG = "H26xTrackHandler";
    public final Mp4Recorder recorder;
    public final VideoStreamConnection connection;
    public final MediaCodecUrbHandler urbHandler;
    public final float frameRate; //camera native frame rate
    /**
     * Stays -1 until start() adds the muxer track, and onFrame treats -1 as meaning the recording
     * has not begun.
     */
    public int trackIndex;
    /**
     * All frames before the first Key Frame are ignored
     */
    public int skippedFrames;

    public H26xTrackHandler(Mp4Recorder recorder,
                     VideoStreamConnection videoConnection,
                     MediaCodecUrbHandler urbHandler) {
        this.recorder = recorder;
        this.connection = videoConnection;
        this.urbHandler = urbHandler;
        var videoSettings = videoConnection.probe;
        // Byte offset 4 of the probe buffer holds the frame interval that FrameDesc.toFps
        // converts. With no probe the rate is 0.
        this.frameRate = videoSettings != null ?
                FrameDesc.toFps(((ByteBuffer) videoSettings.buffer).getInt(4)) : 0f;
        this.trackIndex = -1;
        urbHandler.frameCallback = this;
    }

    @Override
    public final boolean isRunning() {
        return urbHandler.nalUnits.size() == urbHandler.requiredNalTypes.length;
    }

    @Override
    public final void onFrame(ByteBuffer byteBuffer, long presentationTimeUs, byte flags) {
        if(this.trackIndex == -1) {
            if((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                Log.d(TAG, "onFrame() waiting for KeyFrame pts=" + presentationTimeUs +
                        ", flags=" + flags);
                // Only the second dropped frame queues a restart. Later drops keep counting but
                // never equal 2 again, so each handler queues at most one restart.
                if(++skippedFrames == 2) {
                    // Restart the stream
                    CameraSession session = connection.owner;
                    AppLog.debug("a0", "restartStream()");
                    StreamTask task = new StreamTask(session, 0);
                    session.executor.execute(task);
                }
                return;
            }
            if (urbHandler.nalUnits.size() != urbHandler.requiredNalTypes.length ||
                    !Mp4Recorder.tryStart(recorder)) {
                return;
            }
            // The key frame that starts the recording becomes time zero. For example, with a start
            // of 5,000,000 us, a later frame at 5,033,333 us is written at 33,333 us.
            recorder.startPtsUs = presentationTimeUs;
        }
        int trackIdx = this.trackIndex;
        // duplicate() gives the recorder its own position and limit over the same bytes, so
        // queuing does not move the caller's buffer.
        ByteBuffer duplicate = byteBuffer.duplicate();
        Mp4Recorder.enqueueFrame(recorder, trackIdx, duplicate,
                presentationTimeUs - recorder.startPtsUs, flags);
    }

    @Override
    public final void start() {
        MediaFormat imputedFormat = urbHandler.format;
        imputedFormat.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        int i = 0;
        while (i < urbHandler.requiredNalTypes.length) {
            // Entry i of requiredNalTypes becomes key csd-i, so the order of that array decides
            // which unit lands in csd-0, csd-1 and so on.
            imputedFormat.setByteBuffer("csd-" + i,
                    (ByteBuffer) urbHandler.nalUnits.get(urbHandler.requiredNalTypes[i]));
            i++;
        }
        trackIndex = recorder.muxer.addTrack(imputedFormat);
    }

    @Override
    public final void stop() {
        urbHandler.frameCallback = null;
        recorder.shutdownMuxer();
    }
}
