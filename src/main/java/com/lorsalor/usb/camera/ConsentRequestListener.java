/*
 * Continues the consent flow after the consent status has been refreshed. It hands the same
 * activity a ConsentInfoListener, which the messaging platform calls once the form is done or not
 * needed.
 */
package com.lorsalor.usb.camera;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Once the consent information is updated, the consent form is shown if one is required; the
 * ads start is decided when it is dismissed (or at once when no form is needed).
 */
public final class ConsentRequestListener implements ConsentInformation.OnConsentInfoUpdateSuccessListener {
    public final MainActivity activity;

    public ConsentRequestListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onConsentInfoUpdateSuccess() {
        MainActivity mainActivity = this.activity;
        // The form is loaded and shown over this activity, and the listener is created for the
        // same activity.
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(mainActivity, new ConsentInfoListener(mainActivity));
    }
}
