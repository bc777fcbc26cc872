/*
 * Positive-button handler for VideoSettingsDialog. It reads the chosen format, resolution and
 * rate, compares them with the running stream's settings, and restarts the stream through
 * StreamHelper only when one of them differs. It needs an AbsMainActivity host, a CameraSession
 * from StreamViewModel with an open VideoStreamConnection, and a selected codec; if any of these
 * is missing, the click does nothing.
 */
package com.lorsalor.usb.camera;

import android.content.DialogInterface;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.lorsalor.usb.desc.video.FormatDesc;
import com.lorsalor.usb.desc.video.FrameDesc;


import settings.StreamSettings;

public final class StartStreamListener implements DialogInterface.OnClickListener {
    public final VideoSettingsDialog owner;

    public StartStreamListener(VideoSettingsDialog videoSettingsDialog) {
        this.owner = videoSettingsDialog;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        VideoSettingsDialog videoSettingsDialog = this.owner;
        FragmentActivity requireActivity = videoSettingsDialog.requireActivity();
        if (requireActivity instanceof AbsMainActivity) {
            FragmentActivity requireActivity2 = videoSettingsDialog.requireActivity();
            // A ViewModelProvider built on the activity returns the activity-scoped
            // StreamViewModel instance.
            CameraSession cameraSession = new ViewModelProvider(requireActivity2).get(StreamViewModel.class).getStream();
            if (cameraSession != null) {
                VideoStreamConnection videoStreamConnection = cameraSession.stream;
                if (videoStreamConnection != null) {
                    AdapterView codecSpinner = videoSettingsDialog.codec;
                    ComboItem comboItem = (ComboItem) codecSpinner.getSelectedItem();
                    if (comboItem != null) {
                        FormatDesc formatDesc = (FormatDesc) comboItem.data;
                        AbsMainActivity absMainActivity = (AbsMainActivity) requireActivity;
                        StreamHelper streamHelper = absMainActivity.getStreamHelper();
                        AdapterView resolutionSpinner = videoSettingsDialog.resolution;
                        ComboItem comboItem2 = (ComboItem) resolutionSpinner.getSelectedItem();
                        FrameDesc defaultFrameDesc = streamHelper.getDefaultFrameDesc(formatDesc);
                        FrameDesc frameDesc = comboItem2 != null ? (FrameDesc) comboItem2.data : null;
                        byte b2 = -1;
                        if (frameDesc != null) {
                            // Choosing the format's default frame is sent as a null frame; any
                            // other choice puts its index in b2. For example, if the default index
                            // is 1, choosing 1 gives a null frame and b2 stays -1, while choosing
                            // 3 gives b2 = 3.
                            if (defaultFrameDesc != null && defaultFrameDesc.getFrameIndex() == frameDesc.getFrameIndex()) {
                                frameDesc = null;
                            } else {
                                b2 = frameDesc.getFrameIndex();
                            }
                        }
                        AdapterView rateSpinner = videoSettingsDialog.rate;
                        RateItem rateItem = (RateItem) rateSpinner.getSelectedItem();
                        // -1 stands for no selected rate and is passed on unchanged.
                        int i2 = rateItem != null ? rateItem.rate : -1;
                        // A null settings object always restarts; otherwise byte 3 and the int at
                        // offset 4 of its buffer are compared with the chosen frame's index and i2.
                        StreamSettings streamSettings = videoStreamConnection.probe;
                        // Restart only when format, frame or rate differ from the running stream
                        if (streamSettings == null || streamSettings.formatIndex() != formatDesc.getFormatIndex() || streamSettings.buffer.get(3) != (comboItem2 != null ? ((FrameDesc) comboItem2.data).getFrameIndex() : b2) || streamSettings.buffer.getInt(4) != i2) {
                            // The frame comparison above uses the selected item's own index even
                            // when the frame was set to null, so choosing the default frame still
                            // matches a stream already running at that index. With no selection,
                            // -1 is compared. The host is cast to IAdCallback, so it must
                            // implement that interface or the cast throws.
                            streamHelper.startStream((IAdCallback) requireActivity, formatDesc, frameDesc, i2, cameraSession.device);
                        }
                    }
                }
            }
        }
    }
}
