/*
 * VideoFrameDesc layout whose accepts check is true only for UncompressedFormatDesc nodes.
 */
package uvc;

import usb.descriptor.Node;

import java.nio.ByteBuffer;

public class UncompressedFrameDesc extends VideoFrameDesc {


    public UncompressedFrameDesc(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public final boolean accepts(Node node) {
        return node instanceof UncompressedFormatDesc;
    }
}
