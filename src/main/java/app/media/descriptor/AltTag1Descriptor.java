package app.media.descriptor;

import java.nio.ByteBuffer;

import usb.descriptor.CsInterfaceDesc;

/**
 * Built by BoxParser for tag 1, subtype 1; no behaviour of its own.
 */
public class AltTag1Descriptor extends CsInterfaceDesc
{
    public AltTag1Descriptor(ByteBuffer buffer) {
        super(buffer);
    }
}
