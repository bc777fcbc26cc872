/*
 * SuperSpeed companion descriptor whose 16-bit value at offset 4 replaces an endpoint's own packet
 * size.
 */
package usb.descriptor;

import java.nio.ByteBuffer;

public class SuperSpeedCompanionDesc extends Descriptor {
   public SuperSpeedCompanionDesc(ByteBuffer buffer) {
      super(buffer);
   }

   @Override
   public final String toString() {
      ByteBuffer buffer = this.buffer;
      byte maxBurst = buffer.get(2);
      int bytesPerInterval = buffer.getShort(4) & '\uffff';
      // Only the low five bits of byte 3 are shown as the stream value.
      int streams = buffer.get(3) & 31;
      StringBuilder text = new StringBuilder("SS Companion MaxBurst=");
      text.append(maxBurst);
      text.append(", bytes=");
      text.append(bytesPerInterval);
      text.append(", streams(Bulk)=");
      text.append(streams);
      return text.toString();
   }
}
