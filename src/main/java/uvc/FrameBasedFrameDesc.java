/*
 * Frame descriptor accepted only under FrameBasedFormatDesc nodes; it reads the default interval
 * at offset 17 and the interval type at 21, four bytes earlier than VideoFrameDesc.
 */
package uvc;

import usb.descriptor.Node;

import java.nio.ByteBuffer;

public class FrameBasedFrameDesc extends VideoFrameDesc {

    public FrameBasedFrameDesc(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public final boolean accepts(Node node) {
        // Only an FrameBasedFormatDesc is accepted.
        return node instanceof FrameBasedFormatDesc;
    }

    @Override
    public final int getDefaultInterval() {
        return buffer.getInt(17);
    }

    @Override
    public final int getIntervalType() {
        // VideoFrameDesc.getDiscreteIntervals calls this override for its count, while it still
        // reads the entries from offset 26 onward.
        return buffer.get(21) & 0xff;
    }
}
