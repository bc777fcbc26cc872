/*
 * Runs one of three activity actions chosen by an integer code, so a single Runnable class can be
 * posted for each: 0 hides the controls, 1 starts ads initialization with a listener bound to the
 * activity, and any other value initializes the stream helper.
 */
package com.lorsalor.usb.camera;

import com.google.android.gms.ads.MobileAds;

public final class MainActivityTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                MainActivity mainActivity = this.activity;
                mainActivity.showControls(false);
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                MobileAds.initialize(mainActivity2, new AdInitListener(mainActivity2));
                return;
            default:
                MainActivity mainActivity3 = activity;
                mainActivity3.getStreamHelper().init();
        }
    }
}
