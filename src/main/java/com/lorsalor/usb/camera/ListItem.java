/*
 * Base list entry pairing a display label with a control. The key is read once from the control at
 * construction and then returned by getKey.
 */
package com.lorsalor.usb.camera;

import app.control.Control;
import app.media.KeyedItem;

public abstract class ListItem implements KeyedItem
{
    public final String label;
    public final Control control;
    public final int key;

    public ListItem(String label, Control control) {
        this.label = label;
        this.control = control;
        this.key = control.getKey();
    }

    @Override
    public final int getKey()
    {
        return key;
    }

    @Override
    public final String toString()
    {
        return label + " " + control;
    }
}
