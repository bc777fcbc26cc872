/*
 * Base wrapper around one length-prefixed descriptor cut from a larger stream.
 */
package usb.descriptor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Descriptor {
   public final ByteBuffer buffer;

   /**
    * Reads the length byte at the current position without advancing and treats it as unsigned. It
    * slices that many bytes, clamped to the limit, and leaves the source positioned just past
    * them. For example, position 9, length 7 and limit 100 give a slice over bytes 9 to 15, and
    * the source moves on to position 16.
    */
   public Descriptor(ByteBuffer source) {
      int length = source.get(source.position()) & 255;
      if(length < 3) {
         StringBuilder message = new StringBuilder("Descriptor too short: ");
         message.append(length);
         throw new IllegalStateException(message.toString());
      } else {
         int limit = source.limit();
         int end = Math.min(source.position() + length, limit);
         // The limit must be narrowed before slicing, because the slice covers the remaining
         // bytes.
         ByteBuffer limited = (ByteBuffer)((Buffer)source).limit(end);
         this.buffer = limited.slice();
         this.buffer.order(ByteOrder.LITTLE_ENDIAN);
         ((Buffer)source).position(end);
         ((Buffer)source).limit(limit);
      }
   }

   /**
    * Default allows any parent; subclasses narrow it.
    */
   public boolean accepts(Node parent) {
      return true;
   }

   @Override
   public String toString() {
      StringBuilder text = new StringBuilder("UsbDesc Type: ");
      text.append(this.buffer.get(1));
      return text.toString();
   }
}
