package app.media.descriptor;

import java.nio.ByteBuffer;

import usb.descriptor.CsInterfaceDesc;

/**
 * Built by BoxParser for tag 0, subtype 1; no behaviour of its own.
 */
public class Tag1Descriptor extends CsInterfaceDesc
{
    public Tag1Descriptor(ByteBuffer buffer) {
        super(buffer);
    }
}
