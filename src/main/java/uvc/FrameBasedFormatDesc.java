/*
 * Format descriptor identified by a GUID at byte offset 5: two known GUIDs map to fixed
 * four-character labels. Any other GUID falls back to the four characters readFourCc takes from
 * the same offset, and the default frame offset is 22.
 */
package uvc;

import com.lorsalor.usb.desc.video.FormatDesc;

import java.nio.ByteBuffer;
import java.util.UUID;

public class FrameBasedFormatDesc extends FormatDesc {

    public static final UUID y8Guid = UUID.fromString("00000032-0002-0010-8000-00aa00389b71");
    public static final UUID mjpgGuid = UUID.fromString("47504a4d-0002-0010-8000-00aa00389b71");

    public FrameBasedFormatDesc(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public final String getFourCc() {
        UUID guid = readUuid(5);
        if (guid.equals(y8Guid)) {
            return "Y8IR";
        }
        if (guid.equals(mjpgGuid)) {
            return "MJIR";
        }
        // Reached only for GUIDs matching neither constant.
        return readFourCc(5);
    }

    @Override
    public final int getDefaultFrameOffset() {
        return 22;
    }

    @Override
    public final String toString() {
        return super.toString() + " 4cc: " + getFourCc() + " GUID: " + readUuid(5);
    }
}
