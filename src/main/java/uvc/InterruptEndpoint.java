/*
 * Descriptor whose accepts check is true only for EndpointDesc nodes; toString prints the unsigned
 * 16-bit value at offset 3, so 0xFFFF shows as 65535 rather than -1.
 */
package uvc;

import usb.descriptor.Descriptor;
import usb.descriptor.EndpointDesc;
import usb.descriptor.Node;

import java.nio.ByteBuffer;

public class InterruptEndpoint extends Descriptor {

    public InterruptEndpoint(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public final boolean accepts(Node node) {
        return node instanceof EndpointDesc;
    }

    @Override
    public final String toString() {
        return "InterruptEndpoint Max: " + (buffer.getShort(3) & 0xffff);
    }
}
