package app.media.descriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import usb.descriptor.ConfigurationDesc;
import usb.descriptor.ContainerDesc;
import usb.descriptor.InterfaceDesc;
import usb.descriptor.UsbFunction;

/**
 * Picks the interface alt setting whose Type I format (at most two channels,
 * two-byte subframes) ranks highest by channel count, then by frequency.
 */
public final class LargestBoxFinder extends UsbFunction
{
    public LargestBoxFinder(ConfigurationDesc conf, int index) {
        super(conf, index);
    }

    public final InterfaceDesc largestBox()
    {
        ArrayList<RankedEntry> candidates = new ArrayList<>();
        Iterator iterator = altSettingsByNumber.values().iterator();
        while (iterator.hasNext())
        {
            // Each map value is a list of alt settings sharing one number; every list is scanned.
            for (InterfaceDesc intf : (List<InterfaceDesc>) iterator.next())
            {
                TypeIFormatDescriptor fmt = (TypeIFormatDescriptor) ContainerDesc.findChild(intf, TypeIFormatDescriptor.class);
                // Byte 5 is the subframe size, as toString labels it; only two-byte subframes
                // qualify.
                if (fmt != null && fmt.channelCount() <= 2
                    && (fmt.buffer.get(5) & 0xFF) == 2)
                {
                    candidates.add(new RankedEntry(intf, fmt));
                }
            }
        }
        // Null when no alt setting passes the filter.
        if (candidates.isEmpty()) return null;
        Collections.sort(candidates);
        // Sorting is ascending, so the last entry ranks highest; the sort is stable, so among
        // equal ranks the last one scanned wins.
        return candidates.get(candidates.size() - 1).box;
    }
}
