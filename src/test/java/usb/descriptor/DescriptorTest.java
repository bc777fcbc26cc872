/*
 * Checks that DefaultDescriptorCreator builds the descriptor class matching a type byte and moves
 * the source buffer past each descriptor, and that Descriptor rejects input shorter than three
 * bytes. As in USB descriptors, the first byte is the length and the second the type.
 */
package usb.descriptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import org.junit.Test;

public class DescriptorTest {
   private static ByteBuffer bytes(int... values) {
      ByteBuffer buffer = ByteBuffer.allocate(values.length);
      for (int value : values) {
         buffer.put((byte) value);
      }
      // flip makes the buffer readable from index 0 up to the last byte written.
      buffer.flip();
      return buffer;
   }

   @Test
   public void createsTheDescriptorClassForItsTypeAndAdvancesPastIt() {
      // an interface descriptor followed by an endpoint descriptor
      ByteBuffer source = bytes(9, 4, 1, 0, 1, 14, 2, 0, 0, 7, 5, 0x81, 5, 0, 4, 1);
      DescriptorCreator creator = new DefaultDescriptorCreator();
      // The type byte is read at an absolute index, position+1, so the source has not moved when
      // create reads it.
      Descriptor first = creator.create(source.get(source.position() + 1), source);
      assertTrue(first instanceof InterfaceDesc);
      // Position 9 equals the first descriptor's length byte.
      assertEquals(9, source.position());
      Descriptor second = creator.create(source.get(source.position() + 1), source);
      assertTrue(second instanceof EndpointDesc);
      // The second descriptor's own buffer covers exactly its 7 bytes.
      assertEquals(7, second.buffer.limit());
      assertEquals(source.limit(), source.position());
   }

   @Test
   public void refusesADescriptorShorterThanThreeBytes() {
      assertThrows(IllegalStateException.class, () -> new Descriptor(bytes(2, 4)));
   }
}
