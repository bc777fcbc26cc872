/*
 * Parent contract for descriptors that own an ordered list of children.
 */
package usb.descriptor;

import java.util.List;

public interface Node {
   void addChild(Descriptor child);

   List getChildren();
}
