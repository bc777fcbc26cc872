/*
 * Format descriptor that always reports the fourcc "MJPG" and a default frame offset of 6, without
 * reading the buffer.
 */
package uvc;

import com.lorsalor.usb.desc.video.FormatDesc;

import java.nio.ByteBuffer;

public class MjpgFormatDesc extends FormatDesc {

    public MjpgFormatDesc(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public final String getFourCc() {
        return "MJPG";
    }

    @Override
    public final int getDefaultFrameOffset() {
        return 6;
    }
}
