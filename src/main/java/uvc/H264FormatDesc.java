/*
 * Format descriptor that always reports the fourcc "H264" and a default frame offset of 5, without
 * reading the buffer.
 */
package uvc;

import com.lorsalor.usb.desc.video.FormatDesc;

import java.nio.ByteBuffer;

public class H264FormatDesc extends FormatDesc {

    public H264FormatDesc(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public final String getFourCc() {
        return "H264";
    }

    @Override
    public final int getDefaultFrameOffset() {
        return 5;
    }
}
