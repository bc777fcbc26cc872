package app.media.descriptor;

import usb.descriptor.InterfaceDesc;

/** (altSetting, format) pair ranked by (channelCount, maxFrequency). Sorted to pick the highest-ranked entry. */
public final class RankedEntry implements Comparable<RankedEntry>
{
    public final InterfaceDesc altSetting;
    public final TypeIFormatDescriptor format;

    public RankedEntry(InterfaceDesc altSetting, TypeIFormatDescriptor format) {
        this.altSetting = altSetting;
        this.format = format;
    }

    @Override
    public final int compareTo(RankedEntry other) {
        int cc = Integer.compare(format.channelCount(), other.format.channelCount());
        if (cc != 0) return cc;
        return Integer.compare(format.maxFrequency(), other.format.maxFrequency());
    }
}
