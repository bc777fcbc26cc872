/*
 * Sink for encoded frames that carry codec flags. Because flags is a byte, only the low eight flag
 * bits can be passed.
 */
package com.lorsalor.usb.fs.uvc;

import java.nio.ByteBuffer;

/**
 * Receives each encoded frame with its presentation time in microseconds and its
 * MediaCodec.BUFFER_FLAG_* bits (1 = key frame).
 */
public interface IFlagFrameCallback {
    void onFrame(ByteBuffer frame, long presentationTimeUs, byte flags);
}
