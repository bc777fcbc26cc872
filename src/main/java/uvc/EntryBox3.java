package uvc;

import usb.descriptor.CsInterfaceDesc;

import java.nio.ByteBuffer;

/**
 * Video Streaming still image frame descriptor.
 */
public class EntryBox3 extends CsInterfaceDesc {

    public EntryBox3(ByteBuffer buffer) {
        super(buffer);
    }
}
