/*
 * Splits the interfaces of one function, chosen by function class, out of a parsed configuration.
 * It uses the interface association entries to find the function's interfaces and keeps the first
 * alternate-0 subclass-1 interface as the control interface. Alternate-0 subclass-2 interfaces
 * become stream interfaces, and each one's nonzero alternate settings are grouped under its
 * number. The constructor throws IllegalArgumentException when the association, the control
 * interface or a stream interface is missing.
 */
package usb.descriptor;

import app.media.SortComparator;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public abstract class UsbFunction {
   public static final SortComparator LARGEST_FIRST = new SortComparator(6);
   /**
    * Maps a stream interface number to a list of its nonzero alternate settings, in descriptor
    * order.
    */
   public final HashMap altSettingsByNumber = new HashMap();
   public final InterfaceDesc controlInterface;
   public final ArrayList<InterfaceDesc> streamInterfaces;
   public final EndpointDesc interruptEndpoint;

   public UsbFunction(ConfigurationDesc configuration, int functionClass) {
      ArrayList interfaces = new ArrayList();
      List descriptors = Collections.unmodifiableList(configuration.children);
      int firstInterface = 0;
      int endInterface = 0;
      InterfaceAssociationDesc association = null;

      // collect the interfaces covered by the association of the requested class
      for(int index = 0; index < descriptors.size(); ++index) {
         // A matching association replaces the current range. Interfaces already collected stay,
         // and interfaces listed before the first match are never collected.
         Descriptor descriptor = (Descriptor)descriptors.get(index);
         if(descriptor instanceof InterfaceAssociationDesc) {
            InterfaceAssociationDesc candidate = (InterfaceAssociationDesc)descriptor;
            if((candidate.buffer.get(4) & 255) == functionClass) {
               ByteBuffer buffer = candidate.buffer;
               firstInterface = buffer.get(2) & 255;
               // The end is exclusive: a first interface of 2 and a count of 3 give an end of 5,
               // so interfaces 2, 3 and 4 are taken.
               endInterface = (buffer.get(3) & 255) + firstInterface;
               association = candidate;
            }
         } else if(association != null && descriptor instanceof InterfaceDesc) {
            InterfaceDesc iface = (InterfaceDesc)descriptor;
            if(iface.getNumber() >= firstInterface && iface.getNumber() < endInterface) {
               interfaces.add(iface);
            }
         }
      }

      // Both failure cases, no matching association and no interface in range, end in the same
      // exception.
      if(association == null || interfaces.isEmpty()) {
         interfaces = null;
      }

      if(interfaces == null) {
         throw new IllegalArgumentException("Interface Association Not Found");
      }

      ArrayList controls = InterfaceDesc.filterBySubclass(interfaces, (byte)1);
      if(controls.isEmpty()) {
         throw new IllegalArgumentException("Control Interface Not Found");
      }

      this.controlInterface = (InterfaceDesc)controls.get(0);
      // Removes every alternate-0 control interface, not only the first, so none of them can be
      // picked up later as a stream.
      interfaces.removeAll(controls);
      this.streamInterfaces = InterfaceDesc.filterBySubclass(interfaces, (byte)2);
      if(this.streamInterfaces.isEmpty()) {
         throw new IllegalArgumentException("Stream Interface Not Found");
      }

      for(InterfaceDesc stream : (ArrayList<InterfaceDesc>)this.streamInterfaces) {
         this.altSettingsByNumber.put(stream.getNumber(), new ArrayList());
      }

      // After both removals, the alternate-0 stream entries are gone and only the others are left
      // to sort.
      interfaces.removeAll(this.streamInterfaces);

      for(InterfaceDesc iface : (ArrayList<InterfaceDesc>)interfaces) {
         if(iface.buffer.get(3) > 0) {
            List alternates = (List)this.altSettingsByNumber.get(iface.getNumber());
            // Alternates whose number is not a stream interface number are dropped.
            if(alternates != null) {
               alternates.add(iface);
            }
         }
      }

      // The first endpoint of the control interface, or null when it has none.
      this.interruptEndpoint = (EndpointDesc)ContainerDesc.findChild(this.controlInterface, EndpointDesc.class);
   }
}
