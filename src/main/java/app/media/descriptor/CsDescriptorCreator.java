/*
 * Turns a raw class-specific USB descriptor held in a ByteBuffer into a typed descriptor object,
 * or null when nothing matches. create is the DescriptorCreator entry point: it builds the
 * interrupt endpoint for tag 2 and passes every other case to createInterfaceDescriptor. That
 * method accepts only type 0x24, reads the subtype from the third byte and looks it up in the
 * table that tag selects. Tags 0 and 1 build this package's audio classes, and all other tags
 * build uvc classes. Each object gets the same buffer, with its position unchanged.
 */
package app.media.descriptor;

import java.nio.ByteBuffer;

import uvc.CameraTerminal;
import uvc.SelectorUnit;
import uvc.ColorMatchDescriptor;
import uvc.ControlHeader;
import uvc.EncodingUnit;
import uvc.StreamInputHeader;
import uvc.StreamOutputHeader;
import uvc.StillImageFrameDesc;
import uvc.ExtensionUnit;
import uvc.H264FormatDesc;
import uvc.FrameBasedFormatDesc;
import uvc.FrameBasedFrameDesc;
import uvc.InputTerminal;
import uvc.InterruptEndpoint;
import uvc.Vp8FrameDesc;
import uvc.MjpgFormatDesc;
import uvc.MjpgFrameDesc;
import uvc.OutputTerminal;
import uvc.ProcessingUnit;
import uvc.UncompressedFormatDesc;
import uvc.UncompressedFrameDesc;
import uvc.StreamBasedFormatDesc;
import uvc.Vp8FormatDesc;

import usb.descriptor.Descriptor;
import usb.descriptor.DescriptorCreator;

/** Creates class-specific descriptors; tag selects which table of subtypes applies. */
public final class CsDescriptorCreator implements DescriptorCreator
{
    /**
     * Fixed at construction, it picks the subtype table for every later call.
     */
    public final int tag;
    public final byte interfaceClass;

    public CsDescriptorCreator(byte interfaceClass, int tag) {
        this.tag = tag;
        this.interfaceClass = interfaceClass;
    }

    @Override
    public Descriptor create(byte type, ByteBuffer buffer)
    {
        // Only tag 2 recognises an endpoint descriptor of type 0x25; other tags and types go to
        // createInterfaceDescriptor.
        switch (tag)
        {
        case 2:
            // For tag 2, a type 0x25 buffer becomes an InterruptEndpoint without its subtype being
            // read.
            if (type == 0x25) return new InterruptEndpoint(buffer);
            /* fall through to box */
        default:
            return createInterfaceDescriptor(type, buffer);
        }
    }

    public final Descriptor createInterfaceDescriptor(byte type, ByteBuffer buffer)
    {
        // pos is read once; the later reads use absolute indexes, so none of them moves the
        // buffer.
        int pos = buffer.position();
        // Only type 0x24 is built here; every other type yields null, including those passed on
        // from create.
        if (type != 0x24) return null;
        // The subtype is the third byte, read at an absolute index so the buffer position stays
        // where it was.
        byte sub = buffer.get(pos + 2);
        // sub is a signed byte, so subtypes 0x80 and above are negative and match no case.
        switch (tag)
        {
        case 0:
            // In this table subtypes 4 and 5, and any above 6, give null.
            switch (sub)
            {
            case 1: return new AudioControlHeader(buffer);
            case 2: return new AudioInputTerminal(buffer);
            case 3: return new AudioOutputTerminal(buffer);
            case 6: return new AudioFeatureUnit(buffer);
            // Unknown subtypes return null rather than throwing.
            default: return null;
            }
        case 1:
            // For example, a subtype-2 buffer whose byte 3 is 2 returns null.
            if (sub == 1) return new AudioStreamingGeneral(buffer);
            // Subtype 2 is accepted only when byte 3 is 1; any other value returns null.
            if (sub == 2 && buffer.get(buffer.position() + 3) == 1)
                return new TypeIFormatDescriptor(buffer);
            return null;
        case 2:
            // Subtype 2 is the only one in this table whose class depends on further bytes.
            switch (sub)
            {
            case 1: return new ControlHeader(buffer);
            case 2:
                // Bytes 4 and 5 choose the class; any value but CameraTerminal.ITT_CAMERA
                // yields a plain InputTerminal.
                short terminalType = buffer.getShort(buffer.position() + 4);
                // getShort follows the buffer's current byte order, so that order decides which
                // value is compared.
                return terminalType == CameraTerminal.ITT_CAMERA
                    ? new CameraTerminal(buffer) : new InputTerminal(buffer);
            case 3: return new OutputTerminal(buffer);
            case 4: return new SelectorUnit(buffer);
            case 5: return new ProcessingUnit(buffer);
            case 6: return new ExtensionUnit(buffer);
            case 7: return new EncodingUnit(buffer);
            default: return null;
            }
        // Every tag other than 0, 1 and 2 uses this subtype table.
        default:
            // Labels are out of numeric order, which has no effect; subtypes 8 to 12, 14, 15, 20
            // and above 23 give null.
            switch (sub)
            {
            case 1:  return new StreamInputHeader(buffer);
            case 2:  return new StreamOutputHeader(buffer);
            case 3:  return new StillImageFrameDesc(buffer);
            case 4:  return new UncompressedFormatDesc(buffer);
            case 5:  return new UncompressedFrameDesc(buffer);
            case 6:  return new MjpgFormatDesc(buffer);
            case 7:  return new MjpgFrameDesc(buffer);
            case 18: return new StreamBasedFormatDesc(buffer);
            case 23: return new Vp8FrameDesc(buffer);
            case 22: return new Vp8FormatDesc(buffer);
            case 16: return new FrameBasedFormatDesc(buffer);
            case 17: return new FrameBasedFrameDesc(buffer);
            case 13: return new ColorMatchDescriptor(buffer);
            // Subtypes 19 and 21 both produce an H264FormatDesc.
            case 19:
            case 21: return new H264FormatDesc(buffer);
            default: return null;
            }
        }
    }
}
