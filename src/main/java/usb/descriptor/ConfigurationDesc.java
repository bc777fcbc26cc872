/*
 * Configuration descriptor that holds child descriptors and accepts only a device descriptor as
 * parent.
 */
package usb.descriptor;

import java.nio.ByteBuffer;

public class ConfigurationDesc extends ContainerDesc {
   public ConfigurationDesc(ByteBuffer buffer) {
      super(buffer);
   }

   @Override
   public final boolean accepts(Node parent) {
      return parent instanceof DeviceDesc;
   }
}
