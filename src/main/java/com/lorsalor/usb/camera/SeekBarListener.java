/*
 * Seek bar listener that dispatches on kind. For kind 0 it maps user drags back to control values
 * and marks the RangeHolder as tracking while a touch lasts.
 */
package com.lorsalor.usb.camera;

import android.widget.SeekBar;

import app.control.Control;

/**
 * Shared seek bar listener. Kind 0 drives a RangeHolder's camera control.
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
                // Only user moves send updates, so a setProgress call from RangeHolder.updateItem
                // never echoes back. The value is min plus resolution times progress: min -64,
                // resolution 2 and progress 10 give -44.
                if (fromUser)
                {
                    final RangeItem rangeItem = ((RangeHolder) target).rangeItem;
                    final Control control = rangeItem.control;
                    final int range = control.readValue(control.resBuffer) * progress;
                    int min = control.readValue(control.minBuffer);
                    rangeItem.controller.videoConnection.scheduleUpdate(control, min + range);
                }
                return;
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar)
    {
        switch (kind)
        {
            // While tracking is true, RangeHolder.updateItem leaves the progress alone.
            case 0:
                ((RangeHolder) target).tracking = true;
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
        }
    }

}
