/*
 * Base for a video frame descriptor that reports its size, its frame index from byte 3 and its
 * frame intervals, and prints them with rates converted to frames per second. Subclasses override
 * the interval getters; the defaults of -1 and an empty array mean no interval details are
 * printed.
 */
package com.lorsalor.usb.desc.video;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import usb.descriptor.CsInterfaceDesc;
import usb.descriptor.Node;

public abstract class FrameDesc extends CsInterfaceDesc {

    /**
     * Treats the interval as unsigned and returns 1e7 divided by it, rounded to two decimals:
     * 333333 gives 1e9/333333 ≈ 3000.003, which rounds to 3000 and becomes 30.0. An interval of
     * zero divides to infinity, which Math.round turns into Integer.MAX_VALUE.
     */
    public static float toFps(int interval) {
        return ((float) Math.round(1.0E9f / ((float) (interval & 4294967295L)))) / 100.0f;
    }

    public abstract int getDefaultInterval();

    public int[] getDiscreteIntervals() {
        return new int[0];
    }

    public abstract int getHeight();

    public int getIntervalType() {
        return -1;
    }

    public int getMaxInterval() {
        return -1;
    }

    public int getMinInterval() {
        return -1;
    }

    public int getStepInterval() {
        return -1;
    }

    public abstract int getWidth();

    public byte getFrameIndex() {
        return buffer.get(3);
    }

    @Override
    public boolean accepts(Node node) {
        return node instanceof FormatDesc;
    }

    public FrameDesc(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public final String toString() {
        ArrayList arrayList;
        StringBuilder sb = new StringBuilder();
        int intervalType = getIntervalType();
        // Types 0 and 256 print the positive parts of a min, max and step range, and types 1 to
        // 255 print the discrete list converted to rates. Any other type, such as the default -1,
        // adds nothing.
        if (intervalType == 0 || intervalType == 256) {
            int minInterval = getMinInterval();
            if (minInterval > 0) {
                sb.append("Min: ");
                sb.append(toFps(minInterval));
            }
            int maxInterval = getMaxInterval();
            if (maxInterval > 0) {
                sb.append("Max: ");
                sb.append(toFps(maxInterval));
            }
            int stepInterval = getStepInterval();
            if (stepInterval > 0) {
                sb.append("Step: ");
                sb.append(toFps(stepInterval));
            }
            sb.append(' ');
        } else if (intervalType > 0 && intervalType < 256) {
            sb.append("Inter=");
            arrayList = new ArrayList();
            for (int interval : getDiscreteIntervals()) {
                arrayList.add(Float.valueOf(toFps(interval)));
            }
            sb.append(arrayList);
            sb.append(' ');
        }
        // The default rate, name, index and size are printed for every frame, ahead of the
        // interval text built above.
        float fps = toFps(getDefaultInterval());
        String name = getName();
        byte frameIndex = getFrameIndex();
        int width = getWidth();
        int height = getHeight();
        String string = sb.toString();
        StringBuilder sb2 = new StringBuilder();
        sb2.append(name);
        sb2.append(" #");
        sb2.append((int) frameIndex);
        sb2.append(" Def fps: ");
        sb2.append(fps);
        sb2.append(" (");
        sb2.append(width);
        sb2.append("x");
        sb2.append(height);
        sb2.append(") ");
        sb2.append(string);
        return sb2.toString();
    }
}
