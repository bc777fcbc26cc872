/*
 * Reads a stream-based format descriptor through FormatDesc. It overrides only where the fourCC is
 * read from, and it reports that there is no default frame offset.
 */
package uvc;

import com.lorsalor.usb.desc.video.FormatDesc;

import java.nio.ByteBuffer;

public class StreamBasedFormatDesc extends FormatDesc {


    public StreamBasedFormatDesc(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public final String getFourCc() {
        // Reads the fourCC at offset 4, not the offset 5 that the GUID-based formats use.
        return readFourCc(4);
    }

    @Override
    public final int getDefaultFrameOffset() {
        // -1 means no default frame offset is known.
        return -1;
    }


}
