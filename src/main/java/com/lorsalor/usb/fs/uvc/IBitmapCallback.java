/*
 * Declares a single-method callback that receives an Android Bitmap together with a long
 * timestamp.
 */
package com.lorsalor.usb.fs.uvc;

import android.graphics.Bitmap;

public interface IBitmapCallback {
    void onBitmap(Bitmap bitmap, long timestamp);
}
