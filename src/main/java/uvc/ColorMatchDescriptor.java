/*
 * Wraps a class-specific interface descriptor whose accepts check returns true only for FormatDesc
 * nodes; toString prints a fixed label.
 */
package uvc;

import com.lorsalor.usb.desc.video.FormatDesc;

import usb.descriptor.CsInterfaceDesc;
import usb.descriptor.Node;

import java.nio.ByteBuffer;

public class ColorMatchDescriptor extends CsInterfaceDesc {

    public ColorMatchDescriptor(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public final boolean accepts(Node node) {
        return node instanceof FormatDesc;
    }

    @Override
    public final String toString() {
        return "ColorMatch";
    }
}
