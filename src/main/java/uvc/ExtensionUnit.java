/*
 * Class-specific descriptor holding a unit id at byte 3 and a GUID at byte 4; toString prints the
 * id as unsigned and the GUID upper-cased in braces.
 */
package uvc;

import usb.descriptor.CsInterfaceDesc;

import java.nio.ByteBuffer;
import java.util.UUID;

public class ExtensionUnit extends CsInterfaceDesc {

    public static final UUID guid = UUID.fromString("A29E7641-DE04-47e3-8B2B-F4341AFF003B");

    static {
        // The GUID above with its first three fields byte-swapped
        UUID.fromString("41769ea2-04de-e347-8b2b-f4341aff003b");
    }

    public ExtensionUnit(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public final String toString() {
        return "ExtensionUnit Id: " + (buffer.get(3) & 0xff) + " Guid: {"
                +
                readUuid(4).toString().toUpperCase()
                + "}";
    }
}
