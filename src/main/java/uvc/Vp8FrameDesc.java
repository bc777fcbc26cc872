/*
 * Reads a frame descriptor whose fields sit at fixed absolute offsets: width, height, the default
 * interval and a counted list of discrete intervals. Each getter reads its offset without moving
 * the buffer's position.
 */
package uvc;

import com.lorsalor.usb.desc.video.FrameDesc;

import java.nio.ByteBuffer;

/**
 * Frame descriptor with an alternative field layout.
 */
public class Vp8FrameDesc extends FrameDesc {

    public Vp8FrameDesc(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public final int getHeight() {
        // Width and height sit one byte earlier than in VideoFrameDesc, at offsets 4 and 6.
        return buffer.getShort(6) & 0xffff;
    }

    @Override
    public final int getDefaultInterval() {
        // An absolute four-byte read at offset 26, in the buffer's own byte order like the other
        // reads.
        return buffer.getInt(26);
    }

    @Override
    public final int getIntervalType() {
        // The count of discrete intervals, stored at offset 30.
        return buffer.get(30) & 0xff;
    }

    @Override
    public final int[] getDiscreteIntervals() {
        final int stepsCount = getIntervalType();
        final int[] steps = new int[stepsCount];
        for (int i = 0; i < stepsCount; i++) {
            // For a count of 2 this reads offsets 31 and 35. A count of 0 gives an empty array.
            steps[i] = buffer.getInt(31 + 4 * i);
        }
        return steps;
    }

    @Override
    public final int getWidth() {
        // Masking with 0xffff reads the two bytes as unsigned, so a stored 65535 stays 65535
        // rather than becoming -1.
        return buffer.getShort(4) & 0xffff;
    }
}
