/*
 * Holds five constant int arrays of resource identifiers, read by position; the class is abstract
 * and has only static members.
 */
package app.attrs;

public abstract class StyleableAttrs {

    /**
     * Each array here is in ascending numeric order, and an entry's position is its index, so
     * inserting an entry shifts every later index.
     */
    public static final int[] ATTRS_PRIMARY = new int[]{
            16843173,
            16843551,
            16844359,
            2130968629,
            2130969193,
    };

    public static final int[] ATTRS_SECONDARY = new int[]{
            2130969090,
            2130969091,
            2130969092,
            2130969093,
            2130969094,
            2130969095,
            2130969096,
    };

    public static final int[] ATTRS_TERTIARY = new int[]{
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130969088,
            2130969097,
            2130969098,
            2130969099,
            2130969784,
    };

    public static final int[] ATTRS_QUATERNARY = new int[]{
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051,
    };

    /**
     * Shares its first value, 16843173, with ATTRS_PRIMARY.
     */
    public static final int[] ATTRS_SHORT = new int[] {
            16843173,
            16844052,
    };
}
