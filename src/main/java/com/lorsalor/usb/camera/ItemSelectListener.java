package com.lorsalor.usb.camera;

import android.view.View;
import android.widget.AdapterView;

import androidx.preference.DropDownPreference;
import androidx.preference.ListPreference;

import app.control.Control;
import p.F0;
import p.u0_2;

/**
 * Shared spinner listener. Kind 0 serves a SpinnerHolder, kind 1 a DropDownPreference, and any
 * other kind an F0.
 */
public final class ItemSelectListener implements AdapterView.OnItemSelectedListener
{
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
                // A false flag marks a selection made by updateItem. That one callback is
                // swallowed and the flag is set again, so the value isn't sent back to the camera.
                if (holder.notifyOnSelect) {
                    ChoiceItem setItem = holder.item;
                    Control control = setItem.control;
                    int[] values = control.meta.values;
                    // The position indexes meta.values. With no value table, nothing is written.
                    if (values != null) {
                        int function = values[pos];
                        setItem.controller.videoConnection.scheduleUpdate(control, function);
                    }
                } else {
                    holder.notifyOnSelect = true;
                }
            }
            break;
            case 1:
            {
                // Only a real position updates the preference, and only when the chosen entry
                // differs from q0.
                if (pos >= 0) {
                    final ListPreference dp = (DropDownPreference) this.target;
                    String selected = dp.p0[pos].toString();
                    if (true != selected.equals(dp.q0)) {
                        dp.z(selected);
                    }
                }
            }
            break;
            default:
            {
                // -1 is AdapterView.INVALID_POSITION, so an empty selection changes nothing.
                if (-1 != pos)
                {
                    final u0_2 dropDownList = ((F0) this.target).y;
                    if (dropDownList != null) {
                        dropDownList.setListSelectionHidden(false);
                    }
                }
            }
        }
    }

    private final void onSelectionSkipped(AdapterView<?> p0) {
    }

    @Override
    public final void onNothingSelected(final AdapterView<?> p0)
    {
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
