/*
 * Plays PCM frames through an AudioTrack without slowing the producer. onFrame, called by the
 * stream, copies each frame into a direct buffer and offers it to frameQueue. The separate thread,
 * created here but started elsewhere, takes frames in order and makes blocking writes to the
 * track. If playback falls behind, new frames are dropped once 8 are waiting. When the shared end
 * marker arrives the loop ends, and run() stops and releases the track and the echo canceler, so
 * none of them can be used afterwards.
 */
package app.usb.stream;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.AcousticEchoCanceler;

import com.lorsalor.usb.fs.uvc.IFrameCallback;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Plays PCM frames on its own thread. onFrame only copies and queues, and run() writes to the
 * AudioTrack until the shared empty buffer arrives. The queue holds at most 8 frames.
 */
public final class PcmAudioPlayer implements IFrameCallback, Runnable {
    /**
     * Runs this object's run(); constructing the player does not start it.
     */
    public final Thread thread = new Thread(this, "PcmAudioUrbHandler");
    public final ArrayBlockingQueue<ByteBuffer> frameQueue = new ArrayBlockingQueue<>(8);
    /**
     * Owned by the playback thread, which releases it when its loop ends.
     */
    public final AudioTrack track;
    public AcousticEchoCanceler echoCanceler;

    public PcmAudioPlayer(AudioFormat audioFormat, int bufferSizeInBytes) {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .build();
        // MODE_STREAM lets run() push data piece by piece; bufferSizeInBytes sizes the track's
        // internal buffer.
        track = new AudioTrack(attributes, audioFormat, bufferSizeInBytes, AudioTrack.MODE_STREAM,
                AudioManager.AUDIO_SESSION_ID_GENERATE);

        // The canceler is bound to the track's session id, so it acts on this track. It stays null
        // when the device has none or when create returns null.
        if (AcousticEchoCanceler.isAvailable()) {
            echoCanceler = AcousticEchoCanceler.create(track.getAudioSessionId());
        }
        if (echoCanceler != null) {
            echoCanceler.setEnabled(true);
        }

    }

    @Override
    public void onFrame(ByteBuffer frame, long presentationTimeUs) {
        // The shared empty buffer marks the end of the stream and is queued as is; the frames still
        // queued are dropped, so that the marker always finds room
        if (frame == IFrameCallback.EMPTY_BUFFER) {
            frameQueue.clear();
            frameQueue.offer(IFrameCallback.EMPTY_BUFFER);
            return;
        }

        if (frame != IFrameCallback.EMPTY_BUFFER) {
            // Copies the remaining bytes, so the queued frame no longer depends on the caller's
            // buffer after return. clear() resets position to 0 and limit to capacity, which
            // equals the copied length.
            ByteBuffer copy = ByteBuffer.allocateDirect(frame.remaining());
            copy.put(frame);
            copy.clear();
            frame = copy;
        }
        // offer() drops the frame instead of blocking the caller when 8 frames are already queued.
        frameQueue.offer(frame);
    }

    @Override
    public void run() {
        AudioTrack t = this.track;
        try {
            while (true) {
                // take() blocks while the queue is empty, so an idle stream leaves this thread
                // waiting.
                ByteBuffer buffer = frameQueue.take();
                if (buffer == IFrameCallback.EMPTY_BUFFER) {
                    break;
                }
                // WRITE_BLOCKING waits until the track has taken all remaining bytes.
                t.write(buffer, buffer.remaining(), AudioTrack.WRITE_BLOCKING);
            }
        } catch (InterruptedException ignored) {
        }
        // Reached on the end marker or on interrupt. The track and its echo canceler are stopped
        // and released on this thread.
        t.stop();
        t.release();
        if (echoCanceler != null) {
            echoCanceler.release();
        }
    }
}
