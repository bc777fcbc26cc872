/*
 * Format descriptor that always reports the fourcc "VP80" and a default frame offset of 5, without
 * reading the buffer.
 */
package uvc;

import com.lorsalor.usb.desc.video.FormatDesc;

import java.nio.ByteBuffer;

public class Vp8FormatDesc extends FormatDesc {

    public Vp8FormatDesc(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public final String getFourCc() {
        return "VP80";
    }

    @Override
    public final int getDefaultFrameOffset() {
        return 5;
    }
}
