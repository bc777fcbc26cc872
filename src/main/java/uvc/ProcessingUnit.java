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

/**
 * Video Control processing unit: image controls keyed by their bmControls bit.
 */
public class ProcessingUnit extends Entity implements ControlTarget {

    /**
     * Sorted by key (the bmControls bit) for the binary search in findControl.
     */
    public static final ControlMeta[] controlTable;

    /**
     * Keys are boxed Byte auto selectors; each value lists, sorted ascending, the selectors that
     * are usable only while that auto control is off.
     */
    public static final HashMap dependentSelectors = new HashMap();

    static {
        ControlMeta brightness = new ControlMeta(0, (byte) 2, 2, new int[]{64, 1, 2, 4, 8, 16, 32});
        brightness.valueType = 1;
        brightness.displayType = 1;
        ControlMeta contrast = new ControlMeta(1, (byte) 3, 2, new int[]{1, 2, 4, 8, 16, 32, 192});
        contrast.valueType = 1;
        ControlMeta hue = new ControlMeta(2, (byte) 6, 2, new int[]{1, 2, 4, 8, 16, 32, 192});
        hue.valueType = 1;
        hue.displayType = 1;
        ControlMeta saturation = new ControlMeta(3, (byte) 7, 2, new int[]{64, 1, 2, 4, 8, 16, 32});
        saturation.valueType = 1;
        ControlMeta sharpness = new ControlMeta(4, (byte) 8, 2, new int[]{64, 1, 2, 4, 8, 16, 32});
        sharpness.valueType = 1;
        ControlMeta gamma = new ControlMeta(5, (byte) 9, 2, new int[]{64, 1, 2, 4, 8, 16, 32});
        gamma.valueType = 1;
        ControlMeta whiteBalanceTemperature = new ControlMeta(6, (byte) 10, 2, new int[]{1, 2, 4, 8, 16, 32, 192});
        whiteBalanceTemperature.valueType = 1;
        // Blue and red in one four-byte value
        ControlMeta whiteBalanceComponent = new ControlMeta(7, (byte) 12, 4, new int[]{1, 2, 4, 8, 16, 32, 192});
        whiteBalanceComponent.displayType = 4;
        ControlMeta backlightCompensation = new ControlMeta(8, (byte) 1, 2, new int[]{64, 1, 2, 4, 8, 16, 32});
        backlightCompensation.valueType = 1;
        ControlMeta gain = new ControlMeta(9, (byte) 4, 2, new int[]{64, 1, 2, 4, 8, 16, 32});
        gain.valueType = 1;
        // Disabled, 50 Hz, 60 Hz, Auto
        ControlMeta powerLineFrequency = new ControlMeta(10, (byte) 5, 1, new int[]{64, 1, 16, 32});
        powerLineFrequency.values = new int[]{0, 1, 2, 3};
        ControlMeta hueAuto = new ControlMeta(11, (byte) 16, 1, new int[]{64, 1, 16, 32});
        hueAuto.valueType = 3;
        hueAuto.displayType = 2;
        hueAuto.values = ControlMeta.SHARED_VALUES;
        ControlMeta whiteBalanceTemperatureAuto = new ControlMeta(12, (byte) 11, 1, new int[]{64, 1, 16, 32});
        whiteBalanceTemperatureAuto.valueType = 3;
        whiteBalanceTemperatureAuto.displayType = 2;
        whiteBalanceTemperatureAuto.values = ControlMeta.SHARED_VALUES;
        ControlMeta whiteBalanceComponentAuto = new ControlMeta(13, (byte) 13, 1, new int[]{64, 1, 16, 32});
        whiteBalanceComponentAuto.valueType = 3;
        whiteBalanceComponentAuto.displayType = 2;
        whiteBalanceComponentAuto.values = ControlMeta.SHARED_VALUES;
        ControlMeta digitalMultiplier = new ControlMeta(14, (byte) 14, 2, new int[]{64, 1, 2, 4, 8, 16, 32});
        digitalMultiplier.valueType = 1;
        ControlMeta digitalMultiplierLimit = new ControlMeta(15, (byte) 15, 2, new int[]{64, 1, 2, 4, 8, 16, 32});
        digitalMultiplierLimit.valueType = 1;
        // Read-only
        ControlMeta analogVideoStandard = new ControlMeta(16, (byte) 17, 1, new int[]{1, 16});
        ControlMeta analogLockStatus = new ControlMeta(17, (byte) 18, 1, new int[]{1, 16});
        ControlMeta contrastAuto = new ControlMeta(18, (byte) 19, 1, new int[]{64, 1, 16, 32});
        contrastAuto.valueType = 3;
        contrastAuto.displayType = 2;
        contrastAuto.values = ControlMeta.SHARED_VALUES;
        controlTable = new ControlMeta[]{brightness, contrast, hue, saturation, sharpness, gamma,
                whiteBalanceTemperature, whiteBalanceComponent, backlightCompensation, gain, powerLineFrequency,
                hueAuto, whiteBalanceTemperatureAuto, whiteBalanceComponentAuto, digitalMultiplier,
                digitalMultiplierLimit, analogVideoStandard, analogLockStatus, contrastAuto};
        // Selectors whose availability depends on the auto selector used as key
        dependentSelectors.put((byte) 16, new byte[]{6});
        dependentSelectors.put((byte) 11, new byte[]{10});
        dependentSelectors.put((byte) 13, new byte[]{12});
        dependentSelectors.put((byte) 19, new byte[]{3});
    }

    public ProcessingUnit(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public final boolean supportsControl(Control control, byte reqType) {
        // A dependent control is usable only while its auto control reads 0, and only if it is
        // listed for that auto selector.
        if (control.readValue(control.curBuffer) == 0) {
            byte[] controls = control.controllable.getDependentSelectors(control.meta.selector);
            return controls != null && Arrays.binarySearch(controls, reqType) >= 0;
        }
        return false;
    }

    @Override
    public final BitSet getControls() {
        // bControlSize is at byte 7, the control bitmap follows it.
        return CsInterfaceDesc.readBitSet(7, buffer);
    }

    @Override
    public final ControlMeta findControl(int id) {
        int index = Arrays.binarySearch(controlTable, new KeyedValue(id), KeyedItem.BY_KEY);
        if (index < 0) {
            return null;
        } else {
            return controlTable[index];
        }
    }

    @Override
    public final byte[] getDependentSelectors(byte reqType) {
        return (byte[]) dependentSelectors.get(reqType);
    }
}
