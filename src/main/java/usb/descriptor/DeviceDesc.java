/*
 * Root container built from a raw byte array whose first byte is its own length. Its toString
 * shows the unsigned byte at offset 4 in hex.
 */
package usb.descriptor;

import java.nio.ByteBuffer;

public class DeviceDesc extends ContainerDesc {
   public DeviceDesc(byte[] bytes) {
      super(ByteBuffer.wrap(bytes));
   }

   @Override
   public final String toString() {
      StringBuilder text = new StringBuilder("Device (Class: 0x");
      text.append(Integer.toHexString(this.buffer.get(4) & 255));
      text.append(")");
      return text.toString();
   }
}
