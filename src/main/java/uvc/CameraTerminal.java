/*
 * Models a camera input terminal as a control target: a static table of control metadata searched
 * by key in findControl, plus a map from two auto-mode selectors to the selectors they gate.
 * supportsControl reads a control's current value and returns true for a requested selector only
 * when that mode value allows it. It looks the selector up in the dependent list of the control's
 * own target. getControls and toString read the terminal's bit set from the descriptor buffer at
 * offset 14.
 */
package uvc;

import app.control.Control;
import app.control.ControlMeta;
import app.media.KeyedItem;
import app.media.KeyedValue;

import usb.descriptor.CsInterfaceDesc;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;

public class CameraTerminal extends InputTerminal implements ControlTarget {


    /**
     * Every value in dependentSelectors must stay sorted ascending, because supportsControl
     * looks them up with Arrays.binarySearch.
     */
    public static final short ITT_CAMERA = 0x0201;
    /**
     * Holds twenty entries whose first constructor arguments run 0 to 14 and then 17 to 21; an
     * entry inserted out of key order would make findControl's binary search miss entries.
     */
    public static final ControlMeta[] controlTable;

    /**
     * Raw map whose keys are Byte objects boxed from the byte casts in the static block and whose
     * values are byte[]; a lookup must pass a byte, because a boxed Integer key never equals a
     * Byte key.
     */
    public static final HashMap dependentSelectors = new HashMap();

    static {
        // Each valueType == 3 check tests whatever the ControlMeta constructor left there, because
        // valueType is assigned only afterwards and only for some entries; when it is 3, the
        // shared list replaces the list assigned just before.
        ControlMeta scanningMode = new ControlMeta(0, (byte) 1, 1, new int[]{64, 1, 16});
        scanningMode.values = new int[]{1, 0};
        if (scanningMode.valueType == 3) {
            scanningMode.values = ControlMeta.SHARED_VALUES;
        }
        ControlMeta aeMode = new ControlMeta(1, (byte) 2, 1, new int[]{64, 1, 8, 16, 32});
        aeMode.values = new int[]{2, 4, 8, 1};
        if (aeMode.valueType == 3) {
            aeMode.values = ControlMeta.SHARED_VALUES;
        }
        ControlMeta aePriority = new ControlMeta(2, (byte) 3, 1, new int[]{64, 1, 16});
        aePriority.values = new int[]{0, 1};
        if (aePriority.valueType == 3) {
            aePriority.values = ControlMeta.SHARED_VALUES;
        }
        ControlMeta exposureAbsolute = new ControlMeta(3, (byte) 4, 4, new int[]{1, 2, 4, 8, 16, 32, 192});
        exposureAbsolute.valueType = 1;
        ControlMeta exposureRelative = new ControlMeta(4, (byte) 5, 1, new int[]{64, 1, 16});
        exposureRelative.valueType = 2;
        exposureRelative.displayType = 1;
        ControlMeta focusAbsolute = new ControlMeta(5, (byte) 6, 2, new int[]{1, 2, 4, 8, 16, 32, 192});
        focusAbsolute.valueType = 1;
        ControlMeta focusRelative = new ControlMeta(6, (byte) 7, 2, new int[]{64, 1, 16, 32, 2, 4, 8});
        focusRelative.displayType = 4;
        focusRelative.speedOffset = 1;
        if (focusRelative.valueType == 3) {
            focusRelative.values = ControlMeta.SHARED_VALUES;
        }
        ControlMeta irisAbsolute = new ControlMeta(7, (byte) 9, 2, new int[]{1, 2, 4, 8, 16, 32, 192});
        irisAbsolute.valueType = 1;
        ControlMeta irisRelative = new ControlMeta(8, (byte) 10, 1, new int[]{64, 1, 16});
        irisRelative.valueType = 2;
        ControlMeta zoomAbsolute = new ControlMeta(9, (byte) 11, 2, new int[]{1, 2, 4, 8, 16, 32, 192});
        zoomAbsolute.valueType = 1;
        ControlMeta zoomRelative = new ControlMeta(10, (byte) 12, 3, new int[]{64, 1, 16, 32, 2, 4, 8});
        zoomRelative.displayType = 4;
        zoomRelative.speedOffset = 2;
        if (zoomRelative.valueType == 3) {
            zoomRelative.values = ControlMeta.SHARED_VALUES;
        }
        ControlMeta panTiltAbsolute = new ControlMeta(11, (byte) 13, 8, new int[]{1, 2, 4, 8, 16, 32, 192});
        panTiltAbsolute.displayType = 4;
        if (panTiltAbsolute.valueType == 3) {
            panTiltAbsolute.values = ControlMeta.SHARED_VALUES;
        }
        ControlMeta panTiltRelative = new ControlMeta(12, (byte) 14, 4, new int[]{64, 1, 16, 32, 2, 4, 8});
        panTiltRelative.displayType = 4;
        if (panTiltRelative.valueType == 3) {
            panTiltRelative.values = ControlMeta.SHARED_VALUES;
        }
        ControlMeta rollAbsolute = new ControlMeta(13, (byte) 15, 2, new int[]{1, 2, 4, 8, 16, 32, 192});
        rollAbsolute.valueType = 1;
        rollAbsolute.displayType = 1;
        ControlMeta rollRelative = new ControlMeta(14, (byte) 16, 2, new int[]{64, 1, 16, 32, 2, 4, 8});
        rollRelative.speedOffset = 1;
        rollRelative.displayType = 4;
        if (rollRelative.valueType == 3) {
            rollRelative.values = ControlMeta.SHARED_VALUES;
        }
        // focusAuto and privacy set valueType to 3 themselves and take the shared list directly,
        // so they need no conditional check.
        ControlMeta focusAuto = new ControlMeta(17, (byte) 8, 1, new int[]{64, 1, 16, 32});
        focusAuto.valueType = 3;
        focusAuto.displayType = 2;
        focusAuto.values = ControlMeta.SHARED_VALUES;
        ControlMeta privacy = new ControlMeta(18, (byte) 17, 1, new int[]{1, 16, 192});
        privacy.valueType = 3;
        privacy.displayType = 2;
        privacy.values = ControlMeta.SHARED_VALUES;
        ControlMeta focusSimple = new ControlMeta(19, (byte) 18, 1, new int[]{64, 1, 16, 32});
        focusSimple.values = new int[]{0, 1, 2, 3};
        if (focusSimple.valueType == 3) {
            focusSimple.values = ControlMeta.SHARED_VALUES;
        }
        ControlMeta window = new ControlMeta(20, (byte) 19, 12, new int[]{64, 1, 2, 4, 32});
        window.displayType = 4;
        if (window.valueType == 3) {
            window.values = ControlMeta.SHARED_VALUES;
        }
        ControlMeta regionOfInterest = new ControlMeta(21, (byte) 20, 10, new int[]{64, 1, 2, 4, 32});
        regionOfInterest.displayType = 4;
        if (regionOfInterest.valueType == 3) {
            regionOfInterest.values = ControlMeta.SHARED_VALUES;
        }
        // Sorted by key for the binary search in findControl
        controlTable = new ControlMeta[]{scanningMode, aeMode, aePriority, exposureAbsolute, exposureRelative,
                focusAbsolute, focusRelative, irisAbsolute, irisRelative, zoomAbsolute, zoomRelative,
                panTiltAbsolute, panTiltRelative, rollAbsolute, rollRelative, focusAuto, privacy, focusSimple,
                window, regionOfInterest};
        // Selectors whose availability depends on the auto mode selector used as key
        dependentSelectors.put((byte) 8, new byte[]{6, 7, 18});
        dependentSelectors.put((byte) 2, new byte[]{4, 5, 9, 10});
    }

    public CameraTerminal(ByteBuffer buffer) {
        super(buffer);
    }

    /**
     * Only selectors 2 and 8 can yield true, and every other selector returns false; the dependent
     * list comes from control.controllable, not from this object.
     */
    @Override
    public final boolean supportsControl(Control control, byte reqType) {
        ControlMeta controlMeta = control.meta;
        ControlTarget controllable = control.controllable;
        byte selector = controlMeta.selector;
        byte[] controls;
        switch (selector) {
            case 2: // auto-exposure mode
                controls = controllable.getDependentSelectors(selector);
                // reqType must be in the sorted dependent list before the current value is read; a
                // null list returns false.
                if (controls != null && Arrays.binarySearch(controls, reqType) >= 0) {
                    int value = control.readValue(control.curBuffer);
                    boolean manual;
                    boolean auto;
                    switch (value) {
                        case 0x01:
                            manual = true;
                            auto = true;
                            break;
                        case 0x04:
                            manual = true;
                            auto = false;
                            break;
                        case 0x08:
                            manual = false;
                            auto = true;
                            break;
                        // Any other current value, such as 2, rejects every request.
                        default:
                            return false;
                    }
                    // True when manual and reqType is 4 or 5, when auto and reqType is 9, when
                    // reqType is 10, or when not manual and reqType is 3; e.g. value 4 with
                    // reqType 4 makes the first clause false, so the result is true, while value 8
                    // with reqType 4 makes all four clauses true, so the result is false.
                    return !((!manual || reqType != 4 && reqType != 5) && (!auto || reqType != 9) && reqType != 10
                            && (manual || reqType != 3));
                }
                return false;
            case 8: // auto focus
                // With a current value of 0 the request passes when reqType is in the target's
                // list for selector 8; any nonzero value returns false.
                if (control.readValue(control.curBuffer) == 0) {
                    controls = controllable.getDependentSelectors(control.meta.selector);
                    return controls != null && Arrays.binarySearch(controls, reqType) >= 0;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public final BitSet getControls() {
        // Decoded by CsInterfaceDesc.readBitSet from the descriptor bytes starting at offset 14.
        return CsInterfaceDesc.readBitSet(14, buffer);
    }

    @Override
    public final ControlMeta findControl(int id) {
        // Wraps the id in a KeyedValue so it compares with table entries through KeyedItem.BY_KEY;
        // a negative search result means no entry has that key, and the method returns null.
        KeyedValue key = new KeyedValue(id);
        int index = Arrays.binarySearch(controlTable, key, KeyedItem.BY_KEY);
        if (index < 0) {
            return null;
        } else {
            return controlTable[index];
        }
    }

    @Override
    public final byte[] getDependentSelectors(byte reqType) {
        // Autoboxes reqType to Byte to match the map keys; any selector other than 2 or 8 gives
        // null, so callers must check for null.
        return (byte[]) dependentSelectors.get(reqType);
    }

    @Override
    public final String toString() {
        BitSet controls = getControls();
        // Masking makes unit ids above 127 print as 128 to 255 instead of as negative numbers.
        return "CameraTerminal Id:" + (getUnitId() & 0xff) + " Controls: " + controls;
    }

}
