/*
 * Format descriptor whose fourcc is read by readFourCc from byte offset 5 and whose default frame
 * offset is 22; toString appends that fourcc to the parent's description.
 */
package uvc;

import com.lorsalor.usb.desc.video.FormatDesc;

import java.nio.ByteBuffer;
import java.util.UUID;

public class UncompressedFormatDesc extends FormatDesc {


    static {
        UUID.fromString("32595559-0000-0010-8000-00AA00389B71");
        UUID.fromString("3231564E-0000-0010-8000-00AA00389B71");
        UUID.fromString("3032344D-0000-0010-8000-00AA00389B71");
        UUID.fromString("30323449-0000-0010-8000-00AA00389B71");
    }

    public UncompressedFormatDesc(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public final String getFourCc() {
        return readFourCc(5);
    }

    @Override
    public final int getDefaultFrameOffset() {
        // Frame offset 22, the same as the frame-based format.
        return 22;
    }

    @Override
    public final String toString() {
        // Reads the fourcc directly instead of calling getFourCc; both read offset 5.
        return super.toString() + " 4cc: " + readFourCc(5);
    }
}
