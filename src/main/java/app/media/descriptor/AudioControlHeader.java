/*
 * Passes the descriptor's ByteBuffer straight to CsInterfaceDesc, so every field read is inherited
 * from that superclass.
 */
package app.media.descriptor;

import java.nio.ByteBuffer;

import usb.descriptor.CsInterfaceDesc;

/**
 * Built by CsDescriptorCreator for tag 0, subtype 1; no behaviour of its own.
 */
public class AudioControlHeader extends CsInterfaceDesc
{
    public AudioControlHeader(ByteBuffer buffer) {
        super(buffer);
    }
}
