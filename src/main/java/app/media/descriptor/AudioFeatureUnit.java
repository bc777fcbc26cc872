/*
 * Hands its ByteBuffer to CsInterfaceDesc unchanged; reading the descriptor's bytes is left
 * entirely to that superclass.
 */
package app.media.descriptor;

import java.nio.ByteBuffer;

import usb.descriptor.CsInterfaceDesc;

/**
 * Built by CsDescriptorCreator for tag 0, subtype 6; no behaviour of its own.
 */
public class AudioFeatureUnit extends CsInterfaceDesc
{
    public AudioFeatureUnit(ByteBuffer buffer) {
        super(buffer);
    }
}
