package app.media.descriptor;

import java.nio.ByteBuffer;

import usb.descriptor.CsInterfaceDesc;

/**
 * Built by BoxParser for tag 0, subtype 3; no behaviour of its own.
 */
public class Tag3Descriptor extends CsInterfaceDesc
{
    public Tag3Descriptor(ByteBuffer buffer) {
        super(buffer);
    }
}
