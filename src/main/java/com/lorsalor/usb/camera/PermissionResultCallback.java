package com.lorsalor.usb.camera;

import java.util.Map;

public final class PermissionResultCallback implements f.b_2 {
    public final MainActivity activity;

    public PermissionResultCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void a(Object result) {
        Map grantedMap = (Map) result;
        Object recordAudio = grantedMap.get("android.permission.RECORD_AUDIO");
        Boolean grantedTrue = Boolean.TRUE;
        if (P3.h_2.a(recordAudio, grantedTrue) &&
                P3.h_2.a(grantedMap.get("android.permission.CAMERA"), grantedTrue)) {
            UsbConnection usbSession = this.activity.getViewModel().usbSession;
            if (usbSession != null) {
                usbSession.connect();
            }
        }
    }
}
