package usb.descriptor;

import app.media.descriptor.CsDescriptorCreator;

import java.util.ArrayList;
import java.util.HashMap;

public final class UsbDescriptorParser {
   public static final String TAG = InterfaceDesc.class.getSimpleName();
   public DescriptorCreator creator;
   public final DefaultDescriptorCreator defaultCreator = new DefaultDescriptorCreator();
   public final HashMap creatorsByInterface = new HashMap();
   public final ArrayList pending = new ArrayList();

   /**
    * Registers the parser under a key built from its type and subclass. For example, type 3 with code
    * 0 gives 769. A later parser with the same key replaces the earlier one.
    */
   public final void addCreator(CsDescriptorCreator parser) {
      HashMap map = this.creatorsByInterface;
      int subclass;
      switch(parser.tag) {
      case 0:
      case 2:
         subclass = 1;
         break;
      default:
         subclass = 2;
      }

      // key: type in the upper bits, subclass in the low byte
      map.put(subclass & 255 | parser.interfaceClass << 8, parser);
   }
}
