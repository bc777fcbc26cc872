/*
 * VideoFrameDesc layout whose accepts check is true only for MjpgFormatDesc nodes.
 */
package uvc;

import usb.descriptor.Node;

import java.nio.ByteBuffer;

public class MjpgFrameDesc extends VideoFrameDesc {

    public MjpgFrameDesc(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public final boolean accepts(Node node) {
        return node instanceof MjpgFormatDesc;
    }
}
