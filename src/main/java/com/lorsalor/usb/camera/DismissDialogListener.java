/*
 * Click handler that dismisses the dialog it is attached to, whichever button was pressed.
 */
package com.lorsalor.usb.camera;

import android.content.DialogInterface;

/**
 * Dismiss the dialog
 */
public final class DismissDialogListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
