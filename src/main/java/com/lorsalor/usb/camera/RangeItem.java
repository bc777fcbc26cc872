/*
 * List item for a ranged control with an optional toggle control. A null toggleControl hides the
 * row's checkbox.
 */
package com.lorsalor.usb.camera;

import app.control.Control;

public final class RangeItem extends ListItem
{
    public final Control toggleControl;
    public final ControlGroup controller;

    public RangeItem(ControlGroup controller, String label, Control control, Control toggleControl)
    {
        super(label, control);
        this.controller = controller;
        this.toggleControl = toggleControl;
    }
}
