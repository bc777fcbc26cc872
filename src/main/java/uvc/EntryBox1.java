package uvc;

import usb.descriptor.CsInterfaceDesc;

import java.nio.ByteBuffer;

/**
 * Video Streaming input header; bControlSize is at byte 12 and the per-format bmaControls
 * follow from byte 13.
 */
public class EntryBox1 extends CsInterfaceDesc {

    public EntryBox1(ByteBuffer buffer) {
        super(buffer);
    }
}
