/*
 * Spinner selection listener that dispatches on kind. For kind 0 it turns a user's pick into a
 * scheduled control update, and it skips one callback after a programmatic selection.
 */
package com.lorsalor.usb.camera;

import android.view.View;
import android.widget.AdapterView;

import app.control.Control;

/**
 * Shared spinner listener. Kind 0 serves a SpinnerHolder.
 */
public final class ItemSelectListener implements AdapterView.OnItemSelectedListener
{
    /**
     * Selects the behaviour. Only 0 has an onItemSelected branch, and other values do nothing
     * there.
     */
    public final int kind;
    public final Object target;
    public ItemSelectListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    private final void onSelectionReset(AdapterView<?> p0) {
    }

    @Override
    public final void onItemSelected(final AdapterView<?> adapterView, final View view, final int pos, final long id)
    {
        switch (kind)
        {
            case 0:
            {
                final SpinnerHolder holder = (SpinnerHolder) target;
                // SpinnerHolder.updateItem clears notifyOnSelect before calling setSelection. The
                // callback that follows is swallowed here and the flag is set back, so a refresh
                // is not sent to the camera as a new value.
                if (holder.notifyOnSelect) {
                    ChoiceItem setItem = holder.item;
                    Control control = setItem.control;
                    int[] values = control.meta.values;
                    if (values != null) {
                        // The spinner position indexes meta.values directly, so the array resource
                        // entries must follow the same order. With values {0, 1, 3}, position 2
                        // schedules 3, and a null values array sends nothing.
                        int function = values[pos];
                        setItem.controller.videoConnection.scheduleUpdate(control, function);
                    }
                } else {
                    holder.notifyOnSelect = true;
                }
            }
            break;
        }
    }

    private final void onSelectionSkipped(AdapterView<?> p0) {
    }

    @Override
    public final void onNothingSelected(final AdapterView<?> p0)
    {
        // No kind reacts to an empty selection.
        switch (kind)
        {
            case 0:
            {
                //NO OP
            }
            break;
            case 1:
            {
                //NO OP
            }
            break;
            case 2:
            {
                //NO OP
            }
            break;
            default:
        }
    }

    private final void onSelectionCleared(AdapterView<?> p0) {
    }
}
