/*
 * Holds one control of a unit together with its metadata and the buffers for its current, minimum,
 * maximum, resolution and info values. getKey combines a per-unit-type base with the selector
 * byte, and readValue turns a buffer into an int for toString to print whichever buffers are set.
 */
package app.control;

import app.media.KeyedItem;

import java.nio.ByteBuffer;
import java.util.HashMap;

import uvc.ProcessingUnit;
import uvc.CameraTerminal;
import uvc.ControlTarget;

public final class Control implements KeyedItem {
  public static final HashMap<Class<? extends ControlTarget>, Integer> baseOffsets = new HashMap<>();

  static {
    // Bases are 256 apart and the selector adds 0 to 255, so the ranges of the two unit types
    // never overlap.
    baseOffsets.put(ProcessingUnit.class, 1 << 8);
    baseOffsets.put(CameraTerminal.class, 2 << 8);
  }

  public static int offsetFor(Class<? extends ControlTarget> clz, byte selector) {
    Integer baseOffSet = baseOffsets.get(clz);
    // The selector is masked to stay unsigned: selector (byte)0x82 on a ProcessingUnit gives 256 +
    // 130 = 386. A class missing from the map gives -1.
    return baseOffSet == null ? -1 : baseOffSet + (selector & 0xff);
  }

  public final ControlMeta meta;
  public final ControlTarget controllable;
  public ByteBuffer curBuffer;
  public ByteBuffer infoBuffer;
  public ByteBuffer minBuffer;
  public ByteBuffer maxBuffer;
  public ByteBuffer resBuffer;
  public Boolean cached;

  public Control(ControlMeta meta, ControlTarget controllable) {
    this.meta = meta;
    this.controllable = controllable;
  }

  // Reads the buffer as a signed value for index 1 and 2, as an unsigned value for index 0 and 3.
  public final int readValue(ByteBuffer buffer) {
    switch (meta.displayType) {
      case 1:
      case 2:
        // The buffer's capacity, not its position or limit, picks the width, and every read starts
        // at index 0. A null buffer or an unsupported width gives Integer.MIN_VALUE.
        return (buffer == null) ? Integer.MIN_VALUE : switch (buffer.capacity()) {
          case 1 -> buffer.get(0);
          case 2 -> buffer.getShort(0);
          case 4 -> buffer.getInt(0);
          default -> Integer.MIN_VALUE;
        };

      case 0:
      case 3:
        return (buffer == null) ? Integer.MIN_VALUE : switch (buffer.capacity()) {
          case 1 -> ((int) buffer.get(0)) & 0xff;
          case 2 -> ((int) buffer.getShort(0)) & 0xffff;
          // A 4-byte value is read the same way in both branches, since it already fills an int.
          case 4 -> buffer.getInt(0);
          default -> Integer.MIN_VALUE;
        };

      default:
        return Integer.MIN_VALUE;
    }
  }

  @Override
  public int getKey() {
    // The lookup uses the exact runtime class, so a subclass of a mapped type gets -1.
    return offsetFor(controllable.getClass(), meta.selector);
  }

  @Override
  public String toString() {
    final StringBuilder s = new StringBuilder("Control{controllable=" + controllable.getClass().getSimpleName() + "(" + (int) controllable.getUnitId() + ")" +
        ", controlMeta=" + meta);
    if (curBuffer != null) {
      s.append(", cur=").append(readValue(curBuffer));
    }
    if (minBuffer != null) {
      s.append(", min=").append(readValue(minBuffer));
    }
    if (maxBuffer != null) {
      s.append(", max=").append(readValue(maxBuffer));
    }
    if (infoBuffer != null) {
      // Only the first info byte is shown, printed as unsigned bits.
      s.append(", info=0b").append(Integer.toBinaryString(infoBuffer.get(0) & 0xff));
    }
    if (resBuffer != null) {
      s.append(", res=").append(readValue(resBuffer));
    }
    s.append('}');
    return s.toString();
  }
}
