/*
 * Shows the attached USB devices as a single-choice list inside a cancel-only alert dialog, with
 * the device of the current session already checked. A tap on a row goes to DeviceClickListener,
 * which receives the adapter, this dialog and the activity's view model.
 */
package com.lorsalor.usb.camera

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.DialogFragment

class UsbDeviceDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view = layoutInflater.inflate(R.layout.usb_device_dialog, null)
        // List all devices
        //Get the list of attached devices
        val absMainActivity = requireActivity() as AbsMainActivity
        val usbManager = absMainActivity.getSystemService(Context.USB_SERVICE) as UsbManager
        val deviceList = usbManager.deviceList
        // When no devices are attached, the inflated view is shown with no adapter on its list.
        if (!deviceList.isEmpty()) {
            val viewModel = absMainActivity.viewModel
            val activeDevice = viewModel.usbSession?.usbDevice
            val listView = view.findViewById<ListView>(R.id.usb_device_list_view)
            val list = ArrayList<DeviceItem>()
            // Int.MIN_VALUE marks that no listed device equals the active one, for example when
            // there is no session, and then no row is checked.
            var position = Int.MIN_VALUE
            // Rows are added in the order they are scanned, so index is also the adapter position
            // later given to setItemChecked.
            for ((index, device) in deviceList.values.withIndex()) {
                list.add(DeviceItem(device))
                if (device == activeDevice) position = index
            }
            // Listen for selection
            val listAdapter =
                    ArrayAdapter(absMainActivity, android.R.layout.simple_list_item_single_choice, list)
            listView.choiceMode = ListView.CHOICE_MODE_SINGLE
            listView.adapter = listAdapter
            if (position != Int.MIN_VALUE) listView.setItemChecked(position, true)
            listView.setOnItemClickListener(DeviceClickListener(listAdapter, this, viewModel) )
        }
        return AlertDialog.Builder(requireContext())
                .setTitle(R.string.usb_device_menu)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
    }
}
