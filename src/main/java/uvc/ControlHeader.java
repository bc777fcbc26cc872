/*
 * Wraps a class-specific interface descriptor and prints the unsigned 16-bit value at byte offset
 * 3 in hexadecimal.
 */
package uvc;

import usb.descriptor.CsInterfaceDesc;

import java.nio.ByteBuffer;

public class ControlHeader extends CsInterfaceDesc {

    public ControlHeader(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public final String toString() {
        return "ControlHeader: " + Integer.toHexString(buffer.getShort(3) & 0xffff);
    }
}
