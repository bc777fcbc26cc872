/*
 * Wraps a still image frame descriptor's bytes; every field read comes from CsInterfaceDesc.
 */
package uvc;

import usb.descriptor.CsInterfaceDesc;

import java.nio.ByteBuffer;

/**
 * Video Streaming still image frame descriptor.
 */
public class StillImageFrameDesc extends CsInterfaceDesc {

    public StillImageFrameDesc(ByteBuffer buffer) {
        super(buffer);
    }
}
