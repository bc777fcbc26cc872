/*
 * Handles the result of a multi-permission request and connects the view model's USB session only
 * when both audio recording and camera permission came back granted.
 */
package com.lorsalor.usb.camera;

import androidx.activity.result.ActivityResultCallback;

import java.util.Map;
import java.util.Objects;

public final class PermissionResultCallback implements ActivityResultCallback<Map<String, Boolean>> {
    public final MainActivity activity;

    public PermissionResultCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onActivityResult(Map<String, Boolean> result) {
        Map grantedMap = result;
        Object recordAudio = grantedMap.get("android.permission.RECORD_AUDIO");
        Boolean grantedTrue = Boolean.TRUE;
        // Comparing with Objects.equals against Boolean.TRUE treats a missing key, a null value
        // and false alike as not granted, so nothing happens unless both are true.
        if (Objects.equals(recordAudio, grantedTrue) &&
                Objects.equals(grantedMap.get("android.permission.CAMERA"), grantedTrue)) {
            UsbConnection usbSession = this.activity.getViewModel().usbSession;
            if (usbSession != null) {
                usbSession.connect();
            }
        }
    }
}
