/*
 * Receives the ad SDK's initialization callback and posts MainActivityTask kind 2 to the
 * activity's UI thread, so the task runs there whatever thread the callback arrives on.
 */
package com.lorsalor.usb.camera;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class AdInitListener implements OnInitializationCompleteListener {
    public final MainActivity activity;

    public AdInitListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // com.google.android.gms.ads.initialization.OnInitializationCompleteListener
    public final void onInitializationComplete(InitializationStatus initializationStatus) {
        int defaultValue = MainActivity.DEFAULT_VALUE;
        MainActivity mainActivity = this.activity;
        // The status argument is not inspected, so the follow-up runs whether or not
        // initialization succeeded.
        mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 2));
    }
}
