package uvc;

import usb.descriptor.CsInterfaceDesc;

import java.nio.ByteBuffer;

/**
 * Video Streaming output header.
 */
public class EntryBox2 extends CsInterfaceDesc {

    public EntryBox2(ByteBuffer buffer) {
        super(buffer);
    }
}
