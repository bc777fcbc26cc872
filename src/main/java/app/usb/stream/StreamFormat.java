/*
 * Holds the endpoint, format and frame descriptors chosen for a stream, along with its timing and
 * payload values, and derives transfer sizes from the endpoint's transfer type.
 */
package app.usb.stream;

import com.lorsalor.usb.desc.video.FormatDesc;
import com.lorsalor.usb.desc.video.FrameDesc;

import usb.descriptor.EndpointDesc;

public final class StreamFormat {
    public final EndpointDesc descriptor;
    public final FormatDesc format;
    public final FrameDesc frame;
    public final int frameInterval;
    public final long clockFrequency;
    public final int maxPayloadSize;

    public StreamFormat(EndpointDesc descriptor, FormatDesc format, FrameDesc frame, int frameInterval, int clockFrequency, int maxPayloadSize) {
        this.descriptor = descriptor;
        this.format = format;
        this.frame = frame;
        this.frameInterval = frameInterval;
        // The mask reads the int as unsigned, so -1 is stored as 4294967295.
        this.clockFrequency = clockFrequency & 0xffffffffL;
        this.maxPayloadSize = maxPayloadSize;
    }

    public int getPacketSize() {
        // Bits 1..0 of bmAttributes (endpoint descriptor byte 3) give the transfer type. Bulk (2)
        // uses maxPayloadSize.
        return (descriptor.buffer.get(3) & 0x3) == 2 ? maxPayloadSize : descriptor.getMaxPacketSize();
    }

    /**
     * Bulk endpoints get 0. Otherwise the count is width times height times 2, divided by the
     * packet size and capped at 8. Example: 640x480 with 1024-byte packets gives 600, which is
     * capped to 8.
     */
    public int getUrbCount() {
        if ((descriptor.buffer.get(3) & 0x3) == 2) {
            return 0;
        }
        final EndpointDesc descriptor = this.descriptor;
        return Math.min(frame.getWidth() * frame.getHeight() * 2 / descriptor.getMaxPacketSize(), 8);
    }
}
