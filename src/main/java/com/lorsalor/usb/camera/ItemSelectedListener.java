/*
 * Reacts to spinner selections in VideoSettingsDialog, going from codec to resolution to rate.
 * Kind 0 handles the format spinner and refills the resolution list; any other kind handles the
 * resolution spinner and refills the rate list. Both paths read the selected ComboItem's
 * descriptor and pass null as the second argument.
 */
package com.lorsalor.usb.camera;

import android.view.View;
import android.widget.AdapterView;

import com.lorsalor.usb.desc.video.FormatDesc;
import com.lorsalor.usb.desc.video.FrameDesc;

import java.util.HashMap;

public final class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final VideoSettingsDialog owner;

    public ItemSelectedListener(VideoSettingsDialog videoSettingsDialog, int i) {
        this.kind = i;
        this.owner = videoSettingsDialog;
    }

    private final void onFormatSelected(AdapterView<?> adapterView) {
    }

    private final void onFrameSelected(AdapterView<?> adapterView) {
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        VideoSettingsDialog videoSettingsDialog = this.owner;
        switch (this.kind) {
            case 0: {
                // A null adapter view, or an empty spinner whose selected item is null, skips the
                // refill.
                ComboItem comboItem = (ComboItem) (adapterView != null ? adapterView.getSelectedItem() : null);
                if (comboItem != null) {
                    // The cast relies on every codec spinner item carrying FormatDesc data; any
                    // other descriptor type throws ClassCastException here.
                    FormatDesc formatDesc = (FormatDesc) comboItem.data;
                    HashMap hashMap = VideoSettingsDialog.codecLabels;
                    videoSettingsDialog.populateResolutionSpinner(formatDesc, null);
                }
                return;
            }
            default: {
                ComboItem comboItem = (ComboItem) (adapterView != null ? adapterView.getSelectedItem() : null);
                if (comboItem != null) {
                    // Likewise, every resolution spinner item must carry FrameDesc data.
                    FrameDesc frameDesc = (FrameDesc) comboItem.data;
                    HashMap hashMap2 = VideoSettingsDialog.codecLabels;
                    videoSettingsDialog.populateRateSpinner(frameDesc, null);
                }
                return;
            }
        }
    }

    @Override // android.widget.AdapterView.OnItemSelectedListener
    public final void onNothingSelected(AdapterView<?> adapterView) {
        switch (this.kind) {
        }
    }
}
