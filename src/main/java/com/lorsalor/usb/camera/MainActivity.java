/*
 * Main activity that, after the base setup, asks for a consent-information update. It starts the
 * ad task, MainActivityTask kind 1, on a background thread once ads may be requested. Success of
 * the request is handled by ConsentRequestListener; failure is handled by ComponentFactory, which
 * only logs. ConsentInfoListener later reads consentInformation and shares adStarted with this
 * class.
 */
package com.lorsalor.usb.camera;

import android.os.Bundle;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MainActivity extends AbsMainActivity {
    public static final int DEFAULT_VALUE = 0;
    public final AtomicBoolean adStarted = new AtomicBoolean(false);
    /**
     * Set in onCreate before the update request, so callbacks that run afterwards read a non-null
     * value.
     */
    public ConsentInformation consentInformation;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ConsentRequestParameters requestParameters = new ConsentRequestParameters.Builder().build();
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
        this.consentInformation = consentInformation;
        ConsentRequestListener requestListener = new ConsentRequestListener(this);
        ComponentFactory factory = new ComponentFactory(0);
        // Results arrive later through the two listeners; the check below looks at the state that
        // is known now.
        consentInformation.requestConsentInfoUpdate(this, requestParameters, requestListener, factory);
        ConsentInformation info = this.consentInformation;
        // If canRequestAds() is already true the task starts without waiting for the update;
        // adStarted limits it to one start across both paths.
        if (info.canRequestAds() && !this.adStarted.getAndSet(true)) {
            new Thread(new MainActivityTask(this, 1)).start();
        }
    }
}
