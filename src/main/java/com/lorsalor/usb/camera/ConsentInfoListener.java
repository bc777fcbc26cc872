/*
 * Runs when the consent form is dismissed: it logs any form error, then starts the ad task on a
 * new thread if consent now permits ads. The adStarted flag is shared with MainActivity.onCreate,
 * so the task starts at most once across both paths.
 */
package com.lorsalor.usb.camera;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.lorsalor.logging.AppLog;

public final class ConsentInfoListener implements ConsentForm.OnConsentFormDismissedListener {
    public final MainActivity activity;

    public ConsentInfoListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onConsentFormDismissed(FormError formError) {
        // A null error means the form closed normally; in either case the ad check below still
        // runs.
        if (formError != null) {
            int defaultValue = MainActivity.DEFAULT_VALUE;
            AppLog.warning("MainActivity", "UMP: " + formError.getErrorCode() + ": " + formError.getMessage(), null);
        }
        MainActivity mainActivity = this.activity;
        ConsentInformation consentInformation = mainActivity.consentInformation;
        // getAndSet(true) tests and claims the flag in one atomic step, so two callers racing here
        // start only one thread.
        if (consentInformation.canRequestAds() && !mainActivity.adStarted.getAndSet(true)) {
            new Thread(new MainActivityTask(mainActivity, 1)).start();
        }
    }
}
