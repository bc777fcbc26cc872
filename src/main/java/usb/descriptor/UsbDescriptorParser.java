package usb.descriptor;

import app.media.descriptor.BoxParser;

import java.util.ArrayList;
import java.util.HashMap;

public final class UsbDescriptorParser {
   public static final String TAG = InterfaceDesc.class.getSimpleName();
   public DescriptorCreator creator;
   public final DefaultDescriptorCreator defaultCreator = new DefaultDescriptorCreator();
   public final HashMap endpointMap = new HashMap();
   public final ArrayList pending = new ArrayList();

   /**
    * Registers the parser under a key built from its type and kind. For example, type 3 with code
    * 0 gives 769. A later parser with the same key replaces the earlier one.
    */
   public final void addEndpoint(BoxParser parser) {
      HashMap map = this.endpointMap;
      int kind;
      switch(parser.tag) {
      case 0:
      case 2:
         kind = 1;
         break;
      default:
         kind = 2;
      }

      // key: type in the upper bits, kind in the low byte
      map.put(kind & 255 | parser.kind << 8, parser);
   }
}
