/*
 * Wraps a video streaming input header's bytes; it adds no accessors, so callers read its fields
 * through CsInterfaceDesc.
 */
package uvc;

import usb.descriptor.CsInterfaceDesc;

import java.nio.ByteBuffer;

/**
 * Video Streaming input header; bControlSize is at byte 12 and the per-format bmaControls
 * follow from byte 13.
 */
public class StreamInputHeader extends CsInterfaceDesc {

    public StreamInputHeader(ByteBuffer buffer) {
        super(buffer);
    }
}
