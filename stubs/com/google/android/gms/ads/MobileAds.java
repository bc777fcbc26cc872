// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK,
// com.google.android.gms:play-services-ads). No ads are loaded or shown: initialize answers at once.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {
    }

    /**
     * Reports a completed initialization to the listener on the calling thread.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) {
            // The SDK instead calls back later, once initialization finishes.
            listener.onInitializationComplete(new InitializationStatus() {
            });
        }
    }
}
