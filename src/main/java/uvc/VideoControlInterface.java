/*
 * Represents the video-class function of a configuration, built by UsbFunction for the video
 * class, and requires a ControlHeader among the control interface's children. Format lookups walk
 * streamInterfaces and their FormatDesc children, either by format index or by fourcc. The fourcc
 * lookup fills formatsByFourCc once and reuses it. The endpoint helpers test the transfer-type
 * bits in byte 3 of endpoint descriptors to find bulk endpoints and to decide whether an interface
 * is bulk-only.
 */
package uvc;

import android.hardware.usb.UsbConstants;

import com.lorsalor.usb.desc.video.FormatDesc;

import usb.descriptor.ConfigurationDesc;
import usb.descriptor.ContainerDesc;
import usb.descriptor.Descriptor;
import usb.descriptor.EndpointDesc;
import usb.descriptor.InterfaceDesc;
import usb.descriptor.UsbFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class VideoControlInterface extends UsbFunction {

    public final ControlHeader controlHeader;
    /**
     * Raw map from fourcc string to FormatDesc, empty until the first getFormatByFourCc call and
     * never cleared afterwards.
     */
    public final HashMap formatsByFourCc = new HashMap();

    public VideoControlInterface(ConfigurationDesc descriptor) {
        super(descriptor, UsbConstants.USB_CLASS_VIDEO);

        // controlInterface comes from UsbFunction; a missing header throws, so any constructed
        // object has a non-null controlHeader.
        ControlHeader mbHeader = (ControlHeader) ContainerDesc.findChild(controlInterface, ControlHeader.class);
        if (mbHeader == null) {
            throw new IllegalArgumentException("Control Header not found");
        }
        controlHeader = mbHeader;
    }

    // Returns the first bulk endpoint (transfer type bits of bmAttributes == 2)
    public static EndpointDesc findBulkEndpoint(InterfaceDesc iface) {
        // Children are scanned in list order and non-endpoint descriptors are skipped; e.g.
        // attributes 0x02 and 0x06 both give type 2 and match, while 0x05 gives 1 and does not.
        for (Object child : Collections.unmodifiableList(iface.children)) {
            Descriptor dsc = (Descriptor) child;
            if (dsc instanceof EndpointDesc) {
                EndpointDesc endpoint = (EndpointDesc) dsc;
                byte attributes = endpoint.buffer.get(3);
                int type = attributes & 0b11;
                if (type == 0b10) {
                    return endpoint;
                }
            }
        }
        return null;
    }

    /**
     * Finds the interface first and then rescans its formats for the same index, so the result is
     * the first matching format in the first interface that has one, or null when no interface
     * matches.
     */
    public final FormatDesc getFormatByIndex(byte index) {
        InterfaceDesc iface = findFormatInterface(index);
        if (iface != null) {
            ArrayList formats = (ArrayList) ContainerDesc.findChildren(iface, FormatDesc.class);
            for (Object obj : formats) {
                FormatDesc videoFormat = (FormatDesc) obj;
                if (videoFormat.getFormatIndex() == index) {
                    return videoFormat;
                }
            }
        }
        return null;
    }

    public final FormatDesc getFormatByFourCc(String fourCC) {
        HashMap cache = formatsByFourCc;
        // The cache is filled only while it is empty: if no stream interface has formats, the scan
        // repeats on every call, and formats sharing a fourcc leave the last one scanned in the
        // cache.
        if (cache.isEmpty()) {
            for (Object ob : streamInterfaces) {
                InterfaceDesc iface = (InterfaceDesc) ob;
                ArrayList formats = (ArrayList) ContainerDesc.findChildren(iface, FormatDesc.class);
                for (Object o : formats) {
                    FormatDesc format = (FormatDesc) o;
                    cache.put(format.getFourCc(), format);
                }
            }
        }
        return (FormatDesc) cache.get(fourCC);
    }

    /**
     * Returns the first stream interface, in streamInterfaces order, that holds a format with this
     * index, or null.
     */
    public final InterfaceDesc findFormatInterface(byte index) {
        for (Object o : streamInterfaces) {
            InterfaceDesc iface = (InterfaceDesc) o;
            ArrayList formats = (ArrayList) ContainerDesc.findChildren(iface, FormatDesc.class);
            for (Object value : formats) {
                FormatDesc format = (FormatDesc) value;
                if (format.getFormatIndex() == index) {
                    return iface;
                }
            }
        }
        return null;
    }

    // True when the interface has a bulk endpoint and none of its alternate settings
    // has an isochronous endpoint
    public final boolean isBulkOnly(InterfaceDesc iface) {
        // Without a bulk endpoint the answer is false, and no alternate setting is examined.
        EndpointDesc bulkEndpoint = findBulkEndpoint(iface);
        if (bulkEndpoint != null) {
            // Alternate settings are looked up by interface number in altSettingsByNumber, which
            // comes from UsbFunction.
            List altSettings = (List) altSettingsByNumber.get(iface.getNumber());
            Iterator ie = altSettings.iterator();
            EndpointDesc endpoint;
            // Each pass takes only the first endpoint child of an alternate setting; type bits
            // 0b01 end the loop with false, and running out of settings returns true.
            do {
                if (!ie.hasNext()) {
                    return true;
                }
                InterfaceDesc altSetting = (InterfaceDesc) ie.next();
                endpoint = (EndpointDesc) ContainerDesc.findChild(altSetting, EndpointDesc.class);
            } while (endpoint == null || (endpoint.buffer.get(3) & 0b11) != 0b01);
        }
        return false;
    }
}
