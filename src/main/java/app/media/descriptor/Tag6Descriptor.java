package app.media.descriptor;

import java.nio.ByteBuffer;

import usb.descriptor.CsInterfaceDesc;

/**
 * Built by BoxParser for tag 0, subtype 6; no behaviour of its own.
 */
public class Tag6Descriptor extends CsInterfaceDesc
{
    public Tag6Descriptor(ByteBuffer buffer) {
        super(buffer);
    }
}
