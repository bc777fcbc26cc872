/*
 * A typed wrapper only: the constructor passes the ByteBuffer to CsInterfaceDesc and adds no
 * fields or methods.
 */
package app.media.descriptor;

import java.nio.ByteBuffer;

import usb.descriptor.CsInterfaceDesc;

/**
 * Built by CsDescriptorCreator for tag 0, subtype 3; no behaviour of its own.
 */
public class AudioOutputTerminal extends CsInterfaceDesc
{
    public AudioOutputTerminal(ByteBuffer buffer) {
        super(buffer);
    }
}
