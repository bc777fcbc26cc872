/*
 * Class-specific interface descriptor, accepted only under an interface descriptor. It offers
 * helpers that read a length-prefixed bit set and a GUID-style UUID from its little-endian buffer,
 * plus a name built from the runtime class.
 */
package usb.descriptor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.BitSet;
import java.util.UUID;

public class CsInterfaceDesc extends Descriptor {
   public CsInterfaceDesc(ByteBuffer buffer) {
      super(buffer);
   }

   /**
    * The byte at offset gives how many bytes follow. For example, offset 5 with length byte 2
    * turns bytes 6 and 7 into bits 0 to 15. The read works on a duplicate, so the caller's
    * position and limit stay unchanged.
    */
   public static BitSet readBitSet(int offset, ByteBuffer buffer) {
      byte length = buffer.get(offset);
      ByteBuffer bits = buffer.duplicate();
      ((Buffer)bits).limit(length + offset + 1);
      ((Buffer)bits).position(offset + 1);
      return BitSet.valueOf(bits);
   }

   @Override
   public boolean accepts(Node parent) {
      return parent instanceof InterfaceDesc;
   }

   /**
    * Drops a trailing "Desc" from the runtime class name, so CsInterfaceDesc yields "CsInterface";
    * other names are returned unchanged.
    */
   public final String getName() {
      String simpleName = this.getClass().getSimpleName();
      String name = simpleName;
      if(simpleName.endsWith("Desc")) {
         name = simpleName.substring(0, simpleName.length() - 4);
      }

      return name;
   }

   // GUID layout: first three fields little-endian, last eight bytes big-endian
   public final UUID readUuid(int offset) {
      ByteBuffer buffer = this.buffer;

      UUID uuid;
      try {
         // The buffer is little-endian here, so these absolute reads decode the first three
         // fields. The masks stop sign extension before the fields are shifted into place.
         long mostSignificant = (((long)buffer.getInt(offset) & 4294967295L) << 32)
               + (((long)buffer.getShort(offset + 4) & 65535L) << 16)
               + ((long)buffer.getShort(offset + 6) & 65535L);
         buffer.order(ByteOrder.BIG_ENDIAN);
         uuid = new UUID(mostSignificant, buffer.getLong(offset + 8));
      } finally {
         // Runs even if a read throws, so later readers of this shared buffer again see
         // little-endian order.
         buffer.order(ByteOrder.LITTLE_ENDIAN);
      }

      return uuid;
   }

   @Override
   public String toString() {
      return this.getName() + " " + this.buffer.get(2);
   }
}
