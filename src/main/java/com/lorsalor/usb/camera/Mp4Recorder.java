/*
 * Builds an MP4 file from one video and at most one audio stream connection. addStream creates a
 * track handler for each connection. tryStart, once the state is STARTING and the tracks are
 * ready, starts the tracks, the muxer and then the worker thread. enqueueFrame passes samples to
 * frameQueue, and the worker (writeFrames) writes them until END_FRAME or an interrupt, then calls
 * releaseMuxer. Stopping goes through stopTracks and shutdownMuxer, and on failure through
 * abortNoCodec. state, error and session are shared across these threads, and setState reports
 * each change to the view model named by session.
 */
package com.lorsalor.usb.camera;

import android.app.Application;
import android.content.ContentResolver;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorsalor.logging.AppLog;
import com.lorsalor.usb.desc.video.FrameDesc;
import com.lorsalor.usb.fs.uvc.MediaCodecUrbHandler;
import com.lorsalor.usb.fs.uvc.PcmAudioUrbHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;

import app.dispatch.IntTaskRunner;
import app.media.CodecProbe;
import app.media.descriptor.TypeIFormatDescriptor;
import app.tasks.PostAction;
import app.usb.stream.AbstractVideoStream;
import app.usb.stream.StreamFormat;

/**
 * Muxes one video track and at most one audio track into an MP4. Frames pass through frameQueue to
 * the worker thread, which shutdownMuxer stops with END_FRAME.
 */
public final class Mp4Recorder
{
    private static final String TAG = "VideoRecorder";
    /**
     * Holds one of the constants below and starts at 0, which is OPENED. Changes go through
     * setState so the view model sees them.
     */
    public int state;
    /**
     * The possible values of state. STOP_TRACK is set when running tracks are told to stop.
     * FINISHED or ERROR is set after the muxer is released, chosen by whether error is null.
     */
    static final int STOP_TRACK = 3;
    static final int ERROR     = 5;
    static final int FINISHED  = 4;
    static final int OPENED    = 0;
    static final int STARTING  = 1;
    static final int STARTED   = 2;
    /**
     * Used by tryStart (start), the worker (writeSampleData) and releaseMuxer or stopTracks
     * (release).
     */
    public final MediaMuxer muxer;
    public final Thread worker;

    public final ArrayBlockingQueue<MuxFrame> frameQueue;
    /**
     * While null, setState updates only the field. It is cleared once the recording has ended.
     */
    public RecordSession session;
    /**
     * There is at most one video track. It stays null when no encoder could be set up.
     */
    public StreamControl videoTrack;
    /**
     * Built by the first audio connection. A later one only fills in its URB handler.
     */
    public AudioRecorder audioTrack;
    /**
     * Long.MAX_VALUE means there is no start time yet. While it holds that value, enqueueFrame
     * logs and drops every frame.
     */
    public long startPtsUs;
    /**
     * Holds the first failure. Only abortNoCodec and the first write failure set it, and
     * releaseMuxer reads it to choose between FINISHED and ERROR.
     */
    public RuntimeException error;
    /**
     * writeFrames compares it by identity. Its track of -1 would also keep it from being written.
     */
    public static final MuxFrame END_FRAME = new MuxFrame(-1,
            ByteBuffer.allocate(0), -1L, -1);
    /** YUV420 color formats of MediaCodecInfo.CodecCapabilities */
    public static final Integer[] COLOR_FORMATS = new Integer[]{20, 19, 2135033992, 21, 39};

    public Mp4Recorder(MediaMuxer muxer) {
        this.muxer = muxer;
        // Capacity 12. When the queue is full, enqueueFrame drops the new frame instead of
        // blocking the caller.
        frameQueue = new ArrayBlockingQueue<>(12);
        // The thread is created here but started only in tryStart, after the muxer. shutdownMuxer
        // uses isAlive to tell the two cases apart.
        worker = new Thread(new PostAction(8, this), "RecorderWorker");
        startPtsUs = Long.MAX_VALUE;
    }

    public Mp4Recorder(Application app, Uri uri, int videoOrientation)
        throws IOException
    {
        // The descriptor is opened for writing. A null from the resolver becomes an IOException.
        this(ApiCompat.createMuxer(openDescriptor(app, uri).getFileDescriptor()));
    }

    /**
     * Turns a null descriptor into an IOException, so the constructor fails before any muxer
     * exists.
     */
    private static ParcelFileDescriptor openDescriptor(Application app, Uri uri) throws IOException {
        ContentResolver contentResolver = app.getContentResolver();
        ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "w");
        if (pfd == null) {
            throw new IOException("Open Failed");
        }
        return pfd;
    }

    /**
     * Called once for each stream connection and dispatches on its type. Any Throwable, including
     * checked exceptions from the track constructors, leaves unchanged through sneakyThrow.
     */
    public void addStream(final UsbStreamController streamConnection) {
        try {
            if (streamConnection instanceof VideoStreamConnection) {
                //Only support one video track
                final VideoStreamConnection conn = (VideoStreamConnection) streamConnection;
                final AbstractVideoStream stream = (AbstractVideoStream) conn.streamSession;
                if ((stream != null) && (videoTrack == null)) {
                    //If there is already a video track we can ignore
                    muxer.setOrientationHint(stream.getRotationDegrees());
                    StreamControl input;
                    // Streams handled by a MediaCodecUrbHandler go to H26xTrackHandler. All others
                    // are encoded with an encoder found on the device.
                    if (stream instanceof MediaCodecUrbHandler) {
                        input = new H26xTrackHandler(this, conn, (MediaCodecUrbHandler) stream);
                    } else {
                        final int width = stream.getWidth();
                        final int height = stream.getHeight();
                        final StreamFormat format = stream.streamInfo;
                        MediaFormat video = videoFormat(
                                FrameDesc.toFps(format.frameInterval),
                                width, height);
                        MediaCodecList codecList = CodecProbe.codecList;
                        String videoEncoder = codecList.findEncoderForFormat(video);
                        if (videoEncoder == null) {
                            //Align on 16 for some devices; the encoder is then configured with the aligned size
                            int mask16Width = width & ~15;
                            int mask16Height = height & ~15;
                            video = videoFormat(
                                    FrameDesc.toFps(format.frameInterval),
                                    mask16Width, mask16Height);
                            videoEncoder = codecList.findEncoderForFormat(video);
                        }
                        if (videoEncoder != null) {
                            try {
                                input = new VideoRecorder(this, stream, video, videoEncoder);
                            } catch (Exception e) {
                                AppLog.warning(TAG, "Create TrackHandler failed.", e);
                                FirebaseCrashlytics.getInstance().recordException(e);
                                // A failure in the constructor counts the same as a missing
                                // encoder: the whole recording is aborted, not only this track.
                                abortNoCodec();
                                input = null;
                            }
                        } else {
                            abortNoCodec();
                            input = null;
                        }
                    }
                    // This is null when no encoder could be set up.
                    this.videoTrack = input;
                }
            }
            else if (streamConnection instanceof UvcStream
                    && streamConnection.owner.viewModel.audioMode != Integer.MIN_VALUE) {
                AudioRecorder audio = this.audioTrack;
                // Only the first audio connection builds the encoder. Later ones only supply a URB
                // handler if the track still lacks one. With the sound off there is no audio track.
                if (audio == null) {
                    final UvcStream apv = (UvcStream) streamConnection;
                    //Setup MediaFormat
                    final TypeIFormatDescriptor format = apv.format;
                    // formatIndex holds the format's maxFrequency, so it is used as the sample
                    // rate here.
                    MediaFormat pcmAf = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW,
                            apv.sampleRate, format.channelCount());
                    final int channelCount = pcmAf.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    final int sampleRate = pcmAf.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    // The AAC encoder is requested with the same rate and channel count as the PCM
                    // input.
                    MediaFormat mp4aFormat = MediaFormat.createAudioFormat(
                            "audio/mp4a-latm",
                            sampleRate, channelCount);
                    MediaCodecList codecList = CodecProbe.codecList;
                    final String mp4aEncoder = codecList.findEncoderForFormat(mp4aFormat);
                    if (mp4aEncoder != null) {
                        audio = new AudioRecorder(this, apv,
                                mp4aFormat, mp4aEncoder);
                        this.audioTrack = audio;
                    } else {
                        // Without an AAC encoder the whole recording fails, not only its audio.
                        abortNoCodec();
                    }
                } else {
                    final UvcStream apv = (UvcStream) streamConnection;
                    final PcmAudioUrbHandler aph = audio.urbHandler;
                    if (aph == null) {
                        // Filled in only while the track has no handler; a later connection never
                        // replaces one that is already set.
                        audio.urbHandler = (PcmAudioUrbHandler) apv.streamSession;
                    }
                }
            }
        } catch (Throwable t) {
            // Rethrows t unchanged, checked or not. The throw keyword is only there to satisfy the
            // compiler.
            throw sneakyThrow(t);
        }
    }

    /**
     * Recording must abort due to failure to find an appropriate codec.
     */
    public void abortNoCodec() {
        //Fail the rest of the streams
        this.error = new RuntimeException("No Codec");
        // error is set before stopping so that releaseMuxer reports ERROR rather than FINISHED.
        stopTracks();
        shutdownMuxer();
    }

    /**
     * The last step of a recording. The worker calls it when its loop ends, or shutdownMuxer calls
     * it when the worker is not running.
     */
    public void releaseMuxer() {
        // A release failure is only logged, so the state still moves on and session is still
        // cleared.
        try {
            muxer.release();
        } catch (IllegalStateException e) {
            AppLog.error(TAG, "Muxer Release Failed", e);
        }
        setState(error == null ? FINISHED : ERROR);
        // Cleared after setState, so the final state still reaches the view model.
        session = null;
    }

    /**
     * Stop the worker by adding {@link #END_FRAME} to the {@link #frameQueue},
     * or release the muxer directly if the worker isn't running
     */
    public void shutdownMuxer() {
        AppLog.debug(TAG, "shutdownMuxer()");
        if (worker.isAlive()) {
            // A full queue has no room for the marker, so the worker is interrupted instead and
            // releases the muxer without the frames still queued.
            if (!frameQueue.offer(END_FRAME)) {
                worker.interrupt();
            }
        } else {
            releaseMuxer();
        }
    }

    /**
     * Never blocks the caller. The frame is queued with the caller's buffer itself, not a copy, or
     * else dropped, so that buffer has to stay unchanged until the worker has written it.
     */
    public static void enqueueFrame(final Mp4Recorder recorder, final int channel, final ByteBuffer buffer,
            final long ptsUs, final int flags) {
        final long startPts = recorder.startPtsUs;
        if (startPts == Long.MAX_VALUE) {
            Log.d(TAG, "muxFrame() Dumping {track=" + channel + ", ptsUs=" + ptsUs + ", flags=" + flags + "}");
        } else if (!recorder.frameQueue.offer(new MuxFrame(channel, buffer, ptsUs, flags))) {
            AppLog.warning(TAG, "Mux Queue Full Dumping Frame " +
                    "{track=" + channel + ", ptsUs=" + ptsUs + "}", null);
        }
    }

    /**
     * Start the tracks once they are both ready
     * @return true if the tracks are started
     */
    public static boolean tryStart(final Mp4Recorder recorder) {
        final int localState = recorder.state;
        if (localState == STARTED) {
            //Already started
            return true;
        } else if (localState == STARTING) {
            //Start video first
            final StreamControl vth = recorder.videoTrack;
            // Video must be running, and audio must be ready if there is any. A video-only
            // recording starts without audio.
            if (vth != null && vth.isRunning()) {
                final AudioRecorder audio = recorder.audioTrack;
                if ((audio == null) || audio.isReady()) {
                    vth.start();
                    if (audio != null) {
                        audio.start();
                    }
                    //Ready to Start
                    recorder.muxer.start();
                    // STARTED returns early above, so this thread is never started twice.
                    recorder.worker.start();
                    // STARTED is set last, so if a call throws partway, the state stays STARTING.
                    recorder.setState(STARTED);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Each change is pushed to the view model, but only while the model still points at this
     * recorder. A recorder that has been replaced updates nothing.
     */
    public void setState(int state) {
        this.state = state;
        final RecordSession s = this.session;
        if (s != null) {
            final StreamViewModel svm = s.viewModel;
            if (svm.recorder == this) {
                //Update ViewModel
                final MutableLiveData<Integer> stateData = svm.streamStatus;
                stateData.postValue(state);
                // Besides the LiveData, the session's target gets the state through a task posted
                // to the main handler.
                svm.mainHandler.post(new IntTaskRunner(state, 1, s.target));
                // FINISHED ends the recording. File URIs are handed to the media scanner; any
                // other URI gets a notification.
                if (FINISHED == state) {
                    svm.recorder = null;
                    // After FINISHED, streamStatus is posted again as 0, so observers see the
                    // finish and then this reset value.
                    stateData.postValue(0);
                    final Uri resultUri = s.uri;
                    if (ContentResolver.SCHEME_FILE.equals(resultUri.getScheme())) {
                        final MediaScannerConnection mediaScanner = svm.mediaScanner;
                        Objects.requireNonNull(mediaScanner);
                        mediaScanner.scanFile(
                                resultUri.getPath(),
                                "video/mp4"
                        );
                    } else {
                        svm.showNotification(resultUri, s.displayName);
                    }
                } else if (ERROR == state) {
                    //Print error notification
                    svm.showError(R.string.error_recording_failed, svm.recorder.error);
                    svm.recorder = null;
                }
            }
        }
    }

    /**
     * What this does depends on the state. An unstarted recorder releases its muxer at once. A
     * running one moves to STOP_TRACK and stops each track. Any other state only clears the
     * session.
     */
    public void stopTracks() {
        final int localState = state;
        if (OPENED == localState) {
            // Nothing was started, so the muxer is released here instead of by the worker.
            muxer.release();
            setState(FINISHED);
            session = null;
        } else if ((STARTING == localState) || (STARTED == localState) || (6 == localState)) {
            // STOP_TRACK is posted before the tracks are told to stop.
            setState(STOP_TRACK);
            StreamControl v = videoTrack;
            if (v != null) {
                v.stop();
            }
            AudioRecorder a = audioTrack;
            if (a != null) {
                a.stop();
            }
        } else {
            session = null;
        }
    }

    /**
     * The worker loop (PostAction kind 8): writes each queued frame to the muxer until END_FRAME,
     * then releases the muxer. A write failure ends the recording in ERROR.
     */
    public void writeFrames() {
        // A single BufferInfo is reused for every frame; set() overwrites all four fields each
        // time.
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (true) {
                final MuxFrame frame = frameQueue.take();
                if (frame == END_FRAME) {
                    break;
                }
                if (frame.track != -1) {
                    // Offset and size come from the buffer's position and remaining bytes. For
                    // example, a frame at position 0 with 1200 bytes remaining is written with
                    // offset 0 and size 1200.
                    info.set(frame.buffer.position(), frame.buffer.remaining(), frame.ptsUs, frame.flags);
                    try {
                        muxer.writeSampleData(frame.track, frame.buffer, info);
                    } catch (RuntimeException e) {
                        AppLog.error(TAG, "writeSampleData() failed", e);
                        // Only the first failure is kept and stops the tracks. Later failures are
                        // only logged, and the loop keeps draining until END_FRAME.
                        if (error == null) {
                            error = e;
                            stopTracks();
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interrupt abandons any frames still queued, but the muxer is still released
            // below.
            AppLog.warning(TAG, "Worker interrupted", e);
        }
        // Reached on both exits, so each worker run ends by releasing the muxer on this thread.
        releaseMuxer();
    }

    /** H.264 encoder format for the camera's size and frame rate */
    private static MediaFormat videoFormat(float fps, int width, int height) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setFloat(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (width * height * fps * 0.25f));
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        return format;
    }

    /** Rethrows a checked exception without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
