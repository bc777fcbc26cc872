/*
 * Its only code forwards the ByteBuffer to CsInterfaceDesc, which does all reading of the
 * descriptor's fields.
 */
package app.media.descriptor;

import java.nio.ByteBuffer;

import usb.descriptor.CsInterfaceDesc;

/**
 * Built by CsDescriptorCreator for tag 0, subtype 2; no behaviour of its own.
 */
public class AudioInputTerminal extends CsInterfaceDesc
{
    public AudioInputTerminal(ByteBuffer buffer) {
        super(buffer);
    }
}
