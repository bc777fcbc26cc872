/*
 * Endpoint descriptor, accepted only under an interface descriptor, that reports its address, its
 * effective maximum packet size and a readable summary.
 */
package usb.descriptor;

import java.nio.ByteBuffer;

public class EndpointDesc extends ContainerDesc {
   /**
    * Indexed by the low two bits of byte 3, so every index from 0 to 3 is in range.
    */
   public static final String[] TYPE_NAMES = new String[]{"Control", "Isoc", "Bulk", "Int"};

   public EndpointDesc(ByteBuffer buffer) {
      super(buffer);
   }

   @Override
   public final boolean accepts(Node parent) {
      return parent instanceof InterfaceDesc;
   }

   public final int getAddress() {
      return this.buffer.get(2) & 255;
   }

   /**
    * Uses the SuperSpeed companion's 16-bit value at offset 4 when such a child exists. Otherwise
    * it multiplies the low 11 bits of the field at offset 4 by the upper bits plus one. For
    * example, 0x1400 gives 1024 times 3, which is 3072.
    */
   public final int getMaxPacketSize() {
      SuperSpeedCompanionDesc companion = (SuperSpeedCompanionDesc)ContainerDesc.findChild(this, SuperSpeedCompanionDesc.class);
      if(companion == null) {
         ByteBuffer buffer = this.buffer;
         int packetSize = buffer.getShort(4) & 2047;
         // upper bits hold the number of additional transactions per microframe
         packetSize *= ((buffer.getShort(4) & '\uffff') >> 11) + 1;
         return packetSize;
      } else {
         return companion.buffer.getShort(4) & '\uffff';
      }
   }

   @Override
   public final String toString() {
      StringBuilder text = new StringBuilder("Endpoint #");
      // The low four address bits are the endpoint number, and bit 7 set means input.
      text.append(this.getAddress() & 15);
      text.append(" Dir: ");
      if((this.getAddress() & 128) == 128) {
         text.append('I');
      } else {
         text.append('O');
      }

      text.append(" Type: ");
      ByteBuffer buffer = this.buffer;
      int value = buffer.get(3) & 3;
      text.append(TYPE_NAMES[value]);
      text.append(" Max: ");
      // Only for type index 1 does the output spell out the multiplier and base size, as in
      // "3x1024=3072"; the other types print the raw 16-bit field.
      if(value == 1) {
         text.append(((buffer.getShort(4) & '\uffff') >> 11) + 1);
         text.append('x');
         value = buffer.getShort(4) & 2047;
         text.append(value);
         text.append('=');
         value = (((buffer.getShort(4) & '\uffff') >> 11) + 1) * (buffer.getShort(4) & 2047);
         text.append(value);
      } else {
         value = buffer.getShort(4) & '\uffff';
         text.append(value);
      }

      return text.toString();
   }
}
