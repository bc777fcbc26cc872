/*
 * An immutable sample: the muxer track, the data from the buffer's position to its limit, the time
 * in microseconds and the codec flags. writeFrames never writes a frame whose track is -1.
 */
package com.lorsalor.usb.camera;

import java.nio.ByteBuffer;

/**
 * One sample waiting in Mp4Recorder.frameQueue for the muxer worker.
 */
public final class MuxFrame {
    public final int track;
    public final ByteBuffer buffer;
    public final long ptsUs;
    public final int flags;

    public MuxFrame(int track, ByteBuffer buffer, long ptsUs, int flags) {
        this.track = track;
        this.buffer = buffer;
        this.ptsUs = ptsUs;
        this.flags = flags;
    }
}
