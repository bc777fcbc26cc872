package com.lorsalor.usb.camera;

import com.lorsalor.logging.AppLog;

public final class ConsentInfoListener {
    public final MainActivity activity;

    public ConsentInfoListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * A form error is only logged; the ad start check still runs.
     */
    public final void onConsentInfoUpdated(J0.b_2 formError) {
        if (formError != null) {
            int defaultValue = MainActivity.DEFAULT_VALUE;
            AppLog.warning("MainActivity", "UMP: " + formError.a + ": " + formError.b, null);
        }
        MainActivity mainActivity = this.activity;
        P1.O_2 consentInformation = mainActivity.consentInformation;
        // getAndSet starts the ad task at most once, shared with MainActivity.onCreate.
        if (consentInformation.a() && !mainActivity.adStarted.getAndSet(true)) {
            new Thread(new MainActivityTask(mainActivity, 1)).start();
        }
    }
}
