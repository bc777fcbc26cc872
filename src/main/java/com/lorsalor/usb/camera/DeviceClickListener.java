/*
 * Opens the USB device behind the tapped list row through the view model, then closes the picker
 * dialog; the dialog is dismissed even when the adapter has no item at that position.
 */
package com.lorsalor.usb.camera;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

public final class DeviceClickListener implements AdapterView.OnItemClickListener {
    public final ArrayAdapter adapter;
    public final UsbDeviceDialog dialog;
    public final StreamViewModel viewModel;

    public DeviceClickListener(ArrayAdapter adapter, UsbDeviceDialog dialog, StreamViewModel viewModel) {
        this.adapter = adapter;
        this.dialog = dialog;
        this.viewModel = viewModel;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DeviceItem deviceItem = (DeviceItem) adapter.getItem(position);
        if (deviceItem != null) {
            viewModel.openDevice(deviceItem.device);
        }
        dialog.dismiss();
    }
}
