/*
 * Row view holder for a ranged control. A seek bar shows the value as resolution steps above the
 * minimum, and an optional checkbox drives a separate toggle control. bind sets the label, toggle
 * state and seek bar maximum, then updateItem refreshes enablement and position. The tracking flag
 * is set by SeekBarListener during a drag, and while it is set, refreshes do not move the bar
 * under the user's finger.
 */
package com.lorsalor.usb.camera;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import app.control.Control;

public final class RangeHolder extends VideoItemViewHolder implements CompoundButton.OnCheckedChangeListener
{
    public final SeekBar seekBar;
    public final CheckBox checkBox;
    public RangeItem rangeItem;
    public boolean tracking;

    public RangeHolder(final View view)
    {
        super(view);
        seekBar = view.<SeekBar>findViewById(R.id.range);
        checkBox = view.<CheckBox>findViewById(R.id.checkbox);
        seekBar.setOnSeekBarChangeListener(new SeekBarListener(0, this));
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked)
    {
        // A checked box schedules 1 on the toggle control and an unchecked one schedules 0. Rows
        // without a toggle control send nothing.
        RangeItem item = rangeItem;
        Control control = item.toggleControl;
        if (control != null) {
            item.controller.videoConnection.scheduleUpdate(control, isChecked ? 1 : 0);
        }
    }

    @Override
    public final void bind(ListItem item)
    {
        TextView label = this.label;
        String labelVal = item.label;
        label.setText(labelVal);
        if (item instanceof RangeItem) {
            final RangeItem rangeItem = (RangeItem) item;
            this.rangeItem = rangeItem;
            Control control = rangeItem.toggleControl;
            int checkboxVisibility = (control != null) ? View.VISIBLE : View.GONE;
            final CheckBox checkBox = this.checkBox;
            if (checkboxVisibility == View.VISIBLE) {
                if (control != null) {
                    checkBox.setChecked(control.readValue(control.curBuffer) == 1);
                }
                checkBox.setOnCheckedChangeListener(this);
                // The checkbox is enabled only when the first info byte has the bit with value 2
                // set and cached is not Boolean.FALSE. The seek bar and spinners use the same
                // test.
                checkBox.setEnabled(control.infoBuffer != null && (control.infoBuffer.get(0) & 2) == 2 && !Boolean.FALSE.equals(control.cached));
            } else {
                checkBox.setOnCheckedChangeListener(null);
            }
            checkBox.setVisibility(checkboxVisibility);
            final SeekBar range = this.seekBar;
            final Control control2 = rangeItem.control;
            final int min = control2.readValue(control2.minBuffer);
            final int max = control2.readValue(control2.maxBuffer);
            final int multiplier = control2.readValue(control2.resBuffer);
            // The bar counts resolution steps, so the resolution must be nonzero. For example, min
            // -64, max 64 and resolution 2 give a maximum of 64.
            final int newRange = (max - min) / multiplier;
            range.setMax(newRange);
        }
        updateItem(item);
    }

    @Override
    public final void updateItem(ListItem item)
    {
        if (item instanceof RangeItem)
        {
            final SeekBar seekBar = this.seekBar;
            final Control rangeControl = ((RangeItem) item).control;
            seekBar.setEnabled(rangeControl.infoBuffer != null && (rangeControl.infoBuffer.get(0) & 2) == 2 && !Boolean.FALSE.equals(rangeControl.cached));
            if (!tracking)
            {
                final Control control = ((RangeItem) item).control;
                final int min = control.readValue(control.minBuffer);
                final int offset = control.readValue(control.curBuffer);
                final int multiplier = control.readValue(control.resBuffer);

                // Progress is the step count from the minimum. Current 0 with min -64 and
                // resolution 2 gives 32, which SeekBarListener turns back into -64 + 2 * 32 = 0.
                seekBar.setProgress((offset - min) / multiplier);
            }

        }

    }
}
