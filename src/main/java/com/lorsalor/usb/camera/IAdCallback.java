/*
 * Lets ad code reach the hosting activity and report back when an ad fails to show.
 */
package com.lorsalor.usb.camera;

public interface IAdCallback {
    AbsMainActivity getActivity();

    void onShowAdFailed();
}
