/*
 * Interface association entry, accepted only under a configuration. It reads its first interface
 * number from byte 2, its interface count from byte 3 and its function class from byte 4.
 */
package usb.descriptor;

import java.nio.ByteBuffer;

public class InterfaceAssociationDesc extends Descriptor {
   public InterfaceAssociationDesc(ByteBuffer buffer) {
      super(buffer);
   }

   @Override
   public final boolean accepts(Node parent) {
      return parent instanceof ConfigurationDesc;
   }

   @Override
   public final String toString() {
      ByteBuffer buffer = this.buffer;
      int firstInterface = buffer.get(2) & 255;
      int functionClass = buffer.get(4) & 255;
      int interfaceCount = buffer.get(3);
      StringBuilder text = new StringBuilder("InterfaceAssociation class: ");
      text.append(functionClass);
      text.append(" ");
      text.append(firstInterface);
      text.append(",");
      // The count is masked here, so values above 127 print unsigned.
      text.append(interfaceCount & 255);
      return text.toString();
   }
}
