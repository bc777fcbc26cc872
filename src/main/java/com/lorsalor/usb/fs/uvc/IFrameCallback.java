/*
 * Single-method frame sink. The end marker is one shared zero-length buffer, so a producer must
 * pass that exact instance, not just any empty buffer.
 */
package com.lorsalor.usb.fs.uvc;

import java.nio.ByteBuffer;

/**
 * Receives each frame of a stream with its presentation time in microseconds.
 */
public interface IFrameCallback {
    /** Marks the end of the stream; compared by identity. */
    ByteBuffer EMPTY_BUFFER = ByteBuffer.allocate(0);

    void onFrame(ByteBuffer frame, long presentationTimeUs);
}
