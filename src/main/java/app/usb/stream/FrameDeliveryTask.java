/*
 * Delivers one captured frame to a MediaCodecUrbHandler. If bytes remain, the optional frame
 * callback gets a duplicate, and then the decoder gets the original buffer with the same timestamp
 * and flags. An IllegalStateException from either one is logged, not thrown.
 */
package app.usb.stream;

import com.lorsalor.logging.AppLog;
import com.lorsalor.usb.camera.H26xTrackHandler;
import com.lorsalor.usb.fs.uvc.MediaCodecUrbHandler;

import java.nio.ByteBuffer;

public final class FrameDeliveryTask implements Runnable {
    public final MediaCodecUrbHandler handler;
    public final ByteBuffer buffer;
    public final long timestamp;
    public final byte flags;

    public FrameDeliveryTask(MediaCodecUrbHandler handler, ByteBuffer buffer, long timestamp, byte flags) {
        this.handler = handler;
        this.buffer = buffer;
        this.timestamp = timestamp;
        this.flags = flags;
    }

    @Override
    public void run() {
        MediaCodecUrbHandler handler = this.handler;
        ByteBuffer buffer = this.buffer;
        long timestamp = this.timestamp;
        byte flags = this.flags;
        try {
            if (buffer.hasRemaining()) {
                H26xTrackHandler trackHandler = handler.frameCallback;
                if (trackHandler != null) {
                    // A duplicate shares the content but has its own position, so the callback's
                    // reads consume no bytes before the decoder sees them.
                    trackHandler.onFrame(buffer.duplicate(), timestamp, flags);
                }
                handler.decoder.onFrame(buffer, timestamp, flags);
            }
        } catch (IllegalStateException e) {
            AppLog.error("MediaCodecUrbHandler", "onFrame() failed", e);
        }
    }
}
