// Stand-in for com.google.android.ump.ConsentForm (User Messaging Platform SDK): only the
// dismissed-listener type the app implements.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
