package app.media.descriptor;

import java.nio.ByteBuffer;

import usb.descriptor.CsInterfaceDesc;

/**
 * Built by BoxParser for tag 0, subtype 2; no behaviour of its own.
 */
public class Tag2Descriptor extends CsInterfaceDesc
{
    public Tag2Descriptor(ByteBuffer buffer) {
        super(buffer);
    }
}
