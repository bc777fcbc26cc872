/*
 * Interface descriptor, accepted only under a configuration. It holds endpoint children and
 * exposes the interface number from byte 2, the class from byte 5, the subclass from byte 6 and
 * the alternate setting from byte 3.
 */
package usb.descriptor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

public class InterfaceDesc extends ContainerDesc {
   /**
    * Zero-length array used as the type token for toArray.
    */
   public static final EndpointDesc[] EMPTY_ENDPOINTS = new EndpointDesc[0];

   public InterfaceDesc(ByteBuffer buffer) {
      super(buffer);
   }

   /**
    * Keeps, in input order and without changing the input list, the interfaces whose subclass byte
    * equals subclass and whose alternate setting byte is 0.
    */
   public static ArrayList filterBySubclass(ArrayList interfaces, byte subclass) {
      ArrayList matches = new ArrayList(1);
      Iterator iterator = interfaces.iterator();

      while(iterator.hasNext()) {
         InterfaceDesc iface = (InterfaceDesc)iterator.next();
         if(iface.buffer.get(6) == subclass && iface.buffer.get(3) == 0) {
            matches.add(iface);
         }
      }

      return matches;
   }

   @Override
   public final boolean accepts(Node parent) {
      return parent instanceof ConfigurationDesc;
   }

   public final EndpointDesc[] getEndpoints() {
      // Endpoint children in list order, or an empty array when there are none.
      return (EndpointDesc[])ContainerDesc.findChildren(this, EndpointDesc.class).toArray(EMPTY_ENDPOINTS);
   }

   public final int getNumber() {
      return this.buffer.get(2) & 255;
   }

   @Override
   public final String toString() {
      int number = this.getNumber();
      ByteBuffer buffer = this.buffer;
      int interfaceClass = buffer.get(5) & 255;
      // Subclass and alternate are printed as signed bytes.
      int subclass = buffer.get(6);
      int alternate = buffer.get(3);
      StringBuilder text = new StringBuilder("Interface (#");
      text.append(number);
      text.append(" Class: ");
      text.append(interfaceClass);
      text.append(" Sub: ");
      text.append(subclass);
      text.append(" Alt: ");
      text.append(alternate);
      text.append(")");
      return text.toString();
   }
}
