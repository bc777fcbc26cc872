/*
 * List item for a control whose value is one of a fixed set, paired with a string-array resource
 * that supplies the spinner entries for those values.
 */
package com.lorsalor.usb.camera;

import app.control.Control;

public final class ChoiceItem extends ListItem
{
    public final int arrayResId;
    public final ControlGroup controller;

    public ChoiceItem(final ControlGroup controller,
                       final String name,
                       final Control control,
                       final int arrayResId)
    {
        super(name, control);
        this.controller = controller;
        this.arrayResId = arrayResId;
    }

    /**
     * Searches meta.values in order for the current value and returns its position, or -1 when
     * meta.values is null or has no match. For example, values {0, 1, 3} with current value 3
     * gives 2.
     */
    public final int indexOfValue()
    {

        final Control control = this.control;
        final int value = control.readValue(control.curBuffer);
        final int[] values = control.meta.values;
        if (values != null)
        {
            int index = 0;
            for (final int v : values)
            {
                if (v == value)
                {
                    return index;
                }
                ++index;
            }
        }
        return -1;
    }

}
