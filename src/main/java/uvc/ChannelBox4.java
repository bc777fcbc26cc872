package uvc;

import java.nio.ByteBuffer;

/**
 * Video Control selector unit.
 */
public class ChannelBox4 extends ControlGroup {

    public ChannelBox4(ByteBuffer buffer) {
        super(buffer);
    }
}
