/*
 * Describes a control: its flag index, which also serves as its key, its selector byte, its data
 * length, and a bit mask built from its flags. Value set, display type, value type and speed
 * offset are public fields set after construction.
 */
package app.control;

import app.media.KeyedItem;

import java.util.Arrays;

public final class ControlMeta implements KeyedItem {
    public static final int[] SHARED_VALUES = {0, 1};

    public final int flagIndex;
    public final byte selector;
    public final int len;
    public final int flagMask;
    public int[] values;
    public int displayType = 0;
    public int valueType;
    public int speedOffset = Integer.MIN_VALUE;

    public ControlMeta(int flagIndex, byte selector, int len, int[] flags) {
        this.flagIndex = flagIndex;
        this.selector = selector;
        this.len = len;
        int flagMask = 0;
        for (int flag : flags) {
            // The flags are ORed into one mask. An empty array gives mask 0, so hasFlag is then
            // false for every flag.
            flagMask |= flag;
        }
        this.flagMask = flagMask;
    }

    public final boolean hasFlag(int flag) {
        // True when the flag shares a bit with the mask. Flags {1, 4} give mask 5, so hasFlag(4)
        // is true and hasFlag(2) is false.
        return (flag & flagMask) > 0;
    }

    @Override
    public int getKey() {
        return flagIndex;
    }

    @Override
    public String toString() {
        final StringBuilder s = new StringBuilder("ControlMeta{flagIndex=" + flagIndex + ", selector=" + selector + ", len=" + len + ", type= " + valueType);
        if (values != null) {
            s.append(", set=").append(Arrays.toString(values));
        }
        // Integer.MIN_VALUE marks an unset offset, so the offset is printed only once it has been
        // assigned.
        if (speedOffset != Integer.MIN_VALUE) {
            s.append(", speedOffset=").append(speedOffset);
        }
        s.append('}');
        return s.toString();
    }
}
