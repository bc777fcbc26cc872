/*
 * Class-specific descriptor that exposes a control bit set read at offset 6 and a unit id from
 * byte 3, but supports no control checks. supportsControl is always false and
 * getDependentSelectors always null. findControl throws UnsupportedOperationException, so callers
 * must not look up metadata on it.
 */
package uvc;

import app.control.Control;
import app.control.ControlMeta;

import usb.descriptor.CsInterfaceDesc;

import java.nio.ByteBuffer;
import java.util.BitSet;

public class EncodingUnit extends CsInterfaceDesc implements ControlTarget {
    public EncodingUnit(ByteBuffer buffer) {
        super(buffer);
    }

    @Override
    public final boolean supportsControl(Control control, byte reqType) {
        return false;
    }

    @Override
    public final BitSet getControls() {
        return readBitSet(6, buffer);
    }

    @Override
    public final ControlMeta findControl(int id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final byte[] getDependentSelectors(byte reqType) {
        return null;
    }

    @Override
    public final byte getUnitId() {
        return buffer.get(3);
    }

    @Override
    public final String toString() {
        return "EncodingUnit Id: " + (getUnitId() & 0xff);
    }
}
