/*
 * Wraps a video streaming output header's bytes, relying wholly on CsInterfaceDesc.
 */
package uvc;

import usb.descriptor.CsInterfaceDesc;

import java.nio.ByteBuffer;

/**
 * Video Streaming output header.
 */
public class StreamOutputHeader extends CsInterfaceDesc {

    public StreamOutputHeader(ByteBuffer buffer) {
        super(buffer);
    }
}
