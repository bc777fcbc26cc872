/*
 * Gives this subtype its own class while the constructor forwards the ByteBuffer to
 * CsInterfaceDesc unchanged.
 */
package app.media.descriptor;

import java.nio.ByteBuffer;

import usb.descriptor.CsInterfaceDesc;

/**
 * Built by CsDescriptorCreator for tag 1, subtype 1; no behaviour of its own.
 */
public class AudioStreamingGeneral extends CsInterfaceDesc
{
    public AudioStreamingGeneral(ByteBuffer buffer) {
        super(buffer);
    }
}
