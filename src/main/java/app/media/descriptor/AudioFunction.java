/*
 * Chooses one alternate interface setting from an audio function. bestAltSetting walks
 * altSettingsByNumber, inherited from UsbFunction, and finds each setting's TypeIFormatDescriptor
 * child through ContainerDesc.findChild. It keeps the settings that pass the filter as RankedEntry
 * objects, sorts them by RankedEntry's natural order and returns the setting of the last one.
 */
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
public final class AudioFunction extends UsbFunction
{
    public AudioFunction(ConfigurationDesc configuration, int functionClass) {
        super(configuration, functionClass);
    }

    public final InterfaceDesc bestAltSetting()
    {
        // The list is rebuilt on every call, so results follow any change to altSettingsByNumber.
        ArrayList<RankedEntry> candidates = new ArrayList<>();
        Iterator iterator = altSettingsByNumber.values().iterator();
        while (iterator.hasNext())
        {
            // Each map value is a list of alt settings sharing one number; every list is scanned.
            for (InterfaceDesc altSetting : (List<InterfaceDesc>) iterator.next())
            {
                TypeIFormatDescriptor format = (TypeIFormatDescriptor) ContainerDesc.findChild(altSetting, TypeIFormatDescriptor.class);
                // Byte 5 is the subframe size, as toString labels it; only two-byte subframes
                // qualify.
                if (format != null && format.channelCount() <= 2
                    && (format.buffer.get(5) & 0xFF) == 2)
                {
                    candidates.add(new RankedEntry(altSetting, format));
                }
            }
        }
        // Null when no alt setting passes the filter.
        if (candidates.isEmpty()) return null;
        // Collections.sort uses RankedEntry's compareTo, so that method alone defines the ranking.
        Collections.sort(candidates);
        // Sorting is ascending, so the last entry ranks highest; the sort is stable, so among
        // equal ranks the last one scanned wins.
        return candidates.get(candidates.size() - 1).altSetting;
    }
}
