/*
 * Supplies the failure callback that MainActivity passes to requestConsentInfoUpdate. The warning
 * it writes carries the error code and message with a null exception, so no stack trace is
 * attached.
 */
package com.lorsalor.usb.camera;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.lorsalor.logging.AppLog;

/**
 * The consent request's failure listener: a failed update is only logged.
 */
public final class ComponentFactory implements ConsentInformation.OnConsentInfoUpdateFailureListener {
    public final int kind;

    public ComponentFactory(int i) {
        this.kind = i;
    }

    @Override
    public final void onConsentInfoUpdateFailure(FormError formError) {
        AppLog.warning("MainActivity", "UMP: " + formError.getErrorCode() + ": " + formError.getMessage(), null);
    }
}
