/*
 * Shows a dialog that cannot be cancelled and offers another app package. Its positive button
 * opens that package's store listing, finishes the activity and ends the process; the neutral
 * button has no listener and only closes the dialog.
 */
package com.lorsalor.usb.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class GoProDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Tag under which the fragment is shown, as SettingsListener does.
     */
    public static final String FRAG_TAG = "goPro";

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialog, int id) {
        Activity activity = getActivity();
        if (activity != null) {
            try {
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.lorsalor.usb.camera.pro"));
                intent.addFlags(268435456);
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
            // Reached whether or not the store opened, because a missing handler is caught and
            // ignored.
            activity.finish();
        }
        // Runs even when getActivity() returned null, so the process ends on every positive click.
        System.exit(-1);
    }

    @Override // androidx.fragment.app.DialogFragment
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context activity = requireActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // setCancelable(false) blocks back-press and outside-touch dismissal, so only the two
        // buttons close the dialog. The title and the positive button share one string resource.
        builder.setIcon(activity.getPackageManager().getApplicationIcon(activity.getApplicationInfo())).setTitle(2131886202).setMessage(2131886203).setPositiveButton(2131886202, (DialogInterface.OnClickListener) this).setCancelable(false).setNeutralButton(17039370, (DialogInterface.OnClickListener) null);
        return builder.create();
    }
}
