/*
 * Reads fields of a format descriptor straight from its buffer at fixed byte offsets: channel
 * count at 4, subframe size at 5, entry count at 7 and 24-bit frequencies from 8. An entry count
 * of 0 means the values at 8 and 11 are a lower and an upper bound, as toString shows. Otherwise
 * that many discrete values follow in 3-byte steps. maxFrequency and toString both branch on this
 * layout.
 */
package app.media.descriptor;

import kotlin.ranges.IntRange;

import java.nio.ByteBuffer;
import java.util.Arrays;

import usb.descriptor.Descriptor;

/** Type I format type descriptor: channel count, subframe size and sampling frequencies. */
public class TypeIFormatDescriptor extends Descriptor
{
    public TypeIFormatDescriptor(ByteBuffer buffer) {
        super(buffer);
    }

    /**
     * Assembles three bytes with the low byte first; masking with 0xFF stops sign extension, so
     * bytes 0x01, 0x02, 0x03 read as 0x030201.
     */
    public final int readUint24(int offset)
    {
        ByteBuffer buf = buffer;
        return (buf.get(offset) & 0xFF)
             | ((buf.get(offset + 1) & 0xFF) << 8)
             | ((buf.get(offset + 2) & 0xFF) << 16);
    }

    public final int maxFrequency()
    {
        // In the range layout the upper bound at offset 11 is the maximum; otherwise entry i sits
        // at 8 + 3i, so two entries are read from 8 and 11.
        int count = entryCount();
        if (count == 0)
            return readUint24(11);

        int max = -1;
        for (int i = 0; i < count; i++)
        {
            int freq = readUint24(8 + i * 3);
            if (freq > max) max = freq;
        }
        return max;
    }

    public final int channelCount() {
        return buffer.get(4) & 0xFF;
    }

    public final int entryCount() {
        return buffer.get(7) & 0xFF;
    }

    /** Sets the first discrete frequency to 48000 Hz. */
    public final void writeDefaults()
    {
        // Refuses to write when there are no discrete entries, because offsets 8 to 10 would then
        // hold the range's lower bound.
        if (0 >= entryCount())
            throw new IndexOutOfBoundsException("Index: 0");

        ByteBuffer buf = buffer;
        buf.put(8,  (byte) 0x80);
        buf.put(9,  (byte) 0xBB);
        buf.put(10, (byte) 0x00);
        buf.put(10, (byte) 0x00);
    }

    @Override
    public final String toString()
    {
        String freqDesc;
        int count = entryCount();
        // The range layout prints as an IntRange, and the discrete layout prints as the array of
        // entries.
        IntRange range = (count == 0)
            ? new IntRange(readUint24(8), readUint24(11))
            : null;

        if (range == null)
        {
            int n = entryCount();
            int[] frequencies = n == 0 ? null : new int[n];
            if (frequencies != null)
            {
                for (int i = 0; i < n; i++)
                    frequencies[i] = readUint24(8 + i * 3);
            }
            freqDesc = Arrays.toString(frequencies);
        }
        else
            freqDesc = range.toString();

        return new StringBuilder("TypeIFormatDesc channels=").append(channelCount())
                    .append(" subFrame=").append(buffer.get(5) & 0xFF)
                    .append(" freq=").append(freqDesc).toString();
    }
}
