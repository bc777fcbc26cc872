/*
 * Builds a dialog that collects a user note for a debug log, with a text field and cancel and send
 * buttons. Each button is wired to a LogEmailListener: kind 0 cancels, kind 1 sends. The send
 * listener reads the editText field, which holds a value only after onCreateDialog has run.
 */
package com.lorsalor.usb.camera;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public final class LogDialogFragment extends DialogFragment {
    public EditText editText;

    @Override // androidx.fragment.app.DialogFragment
    public final Dialog onCreateDialog(Bundle bundle) {
        View inflate = getLayoutInflater().inflate(R.layout.log_dialog, null);
        inflate.findViewById(R.id.cancel_button).setOnClickListener(new LogEmailListener(this, 0));
        // Assigned after the cancel listener is created, which is fine because listeners read
        // editText only when clicked.
        this.editText = inflate.findViewById(R.id.edit_text);
        inflate.findViewById(R.id.send_button).setOnClickListener(new LogEmailListener(this, 1));
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireContext());
        dialogBuilder.setTitle(R.string.send_debug_log);
        dialogBuilder.setView(inflate);
        return dialogBuilder.create();
    }
}
