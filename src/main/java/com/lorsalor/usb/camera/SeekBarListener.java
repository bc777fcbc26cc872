package com.lorsalor.usb.camera;

import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.SeekBarPreference;

import app.control.Control;

/**
 * Shared seek bar listener. Kind 0 drives a RangeHolder's camera control; any other kind drives a
 * SeekBarPreference.
 */
public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    public final int kind;
    public final Object target;

    public SeekBarListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
    {
        switch (kind)
        {
            case 0:
                // Only moves made by the user are written to the camera. Progress set by
                // updateItem is not sent back.
                if (fromUser)
                {
                    final RangeItem rangeItem = ((RangeHolder) target).rangeItem;
                    final Control control = rangeItem.control;
                    // Each step is one resolution unit above min. With min -64, resolution 2 and
                    // progress 10, the value is -64 + 20 = -44.
                    final int range = control.readValue(control.resBuffer) * progress;
                    int min = control.readValue(control.minBuffer);
                    rangeItem.controller.videoConnection.scheduleUpdate(control, min + range);
                }
                return;
            default:
            {
                final SeekBarPreference preference = (SeekBarPreference) target;
                // The value is progress plus j0. x is called only when the value differs from i0.
                if (fromUser && (preference.r0 || !preference.m0)) {
                    final int value = seekBar.getProgress() + preference.j0;
                    if (value != preference.i0) {
                        preference.x(value, false);
                    }
                } else {
                    // Other changes only refresh the value label, and only if the preference has
                    // one.
                    final int value = progress + preference.j0;
                    final TextView valueView = preference.o0_3;
                    if (valueView != null) {
                        valueView.setText(String.valueOf(value));
                    }
                }
                return;
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar)
    {
        switch (kind)
        {
            // tracking stops updateItem from moving the bar while the user is dragging it.
            case 0:
                ((RangeHolder) target).tracking = true;
                return;
            default:
                ((SeekBarPreference) target).m0 = true;
                return;
        }
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar)
    {
        switch (kind)
        {
            case 0:
                ((RangeHolder) target).tracking = false;
                return;
            default:
            {
                // When the touch ends, the final position is written if it still differs from i0.
                final SeekBarPreference preference = (SeekBarPreference) target;
                preference.m0 = false;
                final int progress = seekBar.getProgress();
                final int offset = preference.j0;
                if (progress + offset != preference.i0) {
                    final int value = seekBar.getProgress() + offset;
                    if (value != preference.i0) {
                        preference.x(value, false);
                    }
                }
                return;
            }
        }
    }

}
