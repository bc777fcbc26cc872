/*
 * Descriptor that also owns an ordered list of child descriptors, with static helpers that search
 * any Node's children by class. Children are appended in arrival order; addChild does not call
 * accepts.
 */
package usb.descriptor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class ContainerDesc extends Descriptor implements Node {
   public final ArrayList children = new ArrayList();

   public ContainerDesc(ByteBuffer buffer) {
      super(buffer);
   }

   /**
    * Returns the first child in list order that is an instance of type, or null when none matches.
    */
   public static Descriptor findChild(Node node, Class type) {
      Iterator iterator = node.getChildren().iterator();

      while(iterator.hasNext()) {
         Descriptor child = (Descriptor)iterator.next();
         if(type.isInstance(child)) {
            return child;
         }
      }

      return null;
   }

   /**
    * Always returns a new list in child order, empty when nothing matches.
    */
   public static ArrayList findChildren(Node node, Class type) {
      ArrayList matches = new ArrayList();
      Iterator iterator = node.getChildren().iterator();

      while(iterator.hasNext()) {
         Descriptor child = (Descriptor)iterator.next();
         if(type.isInstance(child)) {
            matches.add(child);
         }
      }

      return matches;
   }

   @Override
   public final void addChild(Descriptor child) {
      this.children.add(child);
   }

   @Override
   public final List getChildren() {
      // A read-only view backed by the live list, so later addChild calls show through it.
      return Collections.unmodifiableList(this.children);
   }
}
