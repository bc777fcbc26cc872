package uvc;

import usb.descriptor.CsInterfaceDesc;

import java.nio.ByteBuffer;

/**
 * Base of the Video Control terminals and units, which all carry their id at byte 3.
 */
public abstract class Entity extends CsInterfaceDesc {

    public Entity(ByteBuffer buffer) {
        super(buffer);
    }

    public final byte getUnitId() {
        return buffer.get(3);
    }
}
