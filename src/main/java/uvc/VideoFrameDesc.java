/*
 * Frame descriptor read from fixed byte offsets: width and height are unsigned 16-bit values at 5
 * and 7, the default interval is at 21 and the interval type at 25. getDiscreteIntervals reads as
 * many four-byte intervals from 26 as the interval type gives, while min, max and step read
 * offsets 26, 30 and 34.
 */
package uvc;

import com.lorsalor.usb.desc.video.FrameDesc;

import java.nio.ByteBuffer;

public class VideoFrameDesc extends FrameDesc {

    public VideoFrameDesc(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public final int getHeight() {
        return buffer.getShort(7) & 0xffff;
    }

    @Override
    public int getDefaultInterval() {
        return buffer.getInt(21);
    }

    @Override
    public final int getStepInterval() {
        return buffer.getInt(34);
    }

    @Override
    public int getIntervalType() {
        return buffer.get(25) & 0xff;
    }

    @Override
    public final int[] getDiscreteIntervals() {
        // A type of 0 gives an empty array, and a type of 3 reads offsets 26, 30 and 34, the same
        // bytes as min, max and step.
        final int stepsCount = getIntervalType();
        final int[] steps = new int[stepsCount];
        for (int i = 0; i < stepsCount; i++) {
            steps[i] = buffer.getInt(26 + 4 * i);
        }
        return steps;
    }

    @Override
    public final int getMaxInterval() {
        return buffer.getInt(30);
    }

    @Override
    public final int getMinInterval() {
        return buffer.getInt(26);
    }

    @Override
    public final int getWidth() {
        return buffer.getShort(5) & 0xffff;
    }
}
