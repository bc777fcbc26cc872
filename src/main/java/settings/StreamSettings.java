package settings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The UVC video probe and commit block. Its length follows the device's bcdUVC: 26 bytes for
 * UVC 1.0, 34 for 1.1 and 48 for 1.5.
 */
public final class StreamSettings {
    public final byte[] data;
    /**
     * Little-endian view over data.
     */
    public final ByteBuffer buffer;

    public StreamSettings(short bcdUVC) {
        data = new byte[bcdUVC >= 0x150 ? 48 : bcdUVC >= 0x110 ? 34 : 26];
        buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * bFormatIndex, byte 2 of the block.
     */
    public byte formatIndex() {
        return buffer.get(2);
    }
}
