/*
 * Factory contract that turns a descriptor type byte and its buffer into a Descriptor.
 */
package usb.descriptor;

import java.nio.ByteBuffer;

public interface DescriptorCreator {
   Descriptor create(byte type, ByteBuffer buffer);
}
