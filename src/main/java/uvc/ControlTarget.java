/*
 * Contract for units that own controls: support checks, control bit set, metadata lookup,
 * dependent selectors and unit id.
 */
package uvc;

import app.control.Control;
import app.control.ControlMeta;

import java.util.BitSet;

public interface ControlTarget {
    boolean supportsControl(Control control, byte reqType);

    BitSet getControls();

    ControlMeta findControl(int id);

    byte[] getDependentSelectors(byte reqType);

    byte getUnitId();
}
