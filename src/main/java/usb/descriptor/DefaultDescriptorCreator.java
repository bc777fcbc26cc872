/*
 * Chooses the Descriptor subclass by descriptor type byte: 2 gives a configuration, 11 an
 * interface association, 36 a class-specific interface, 48 a SuperSpeed companion, 4 an interface
 * and 5 an endpoint.
 */
package usb.descriptor;

import java.nio.ByteBuffer;

public final class DefaultDescriptorCreator implements DescriptorCreator {
   @Override
   public final Descriptor create(byte type, ByteBuffer buffer) {
      if(type != 2) {
         if(type != 11) {
            Object created;
            if(type != 36) {
               if(type != 48) {
                  if(type != 4) {
                     if(type != 5) {
                        // Any other type value still yields a plain Descriptor, so unknown entries
                        // are consumed rather than rejected.
                        created = new Descriptor(buffer);
                     } else {
                        created = new EndpointDesc(buffer);
                     }
                  } else {
                     created = new InterfaceDesc(buffer);
                  }
               } else {
                  created = new SuperSpeedCompanionDesc(buffer);
               }
            } else {
               created = new CsInterfaceDesc(buffer);
            }

            return (Descriptor)created;
         } else {
            return new InterfaceAssociationDesc(buffer);
         }
      } else {
         return new ConfigurationDesc(buffer);
      }
   }
}
