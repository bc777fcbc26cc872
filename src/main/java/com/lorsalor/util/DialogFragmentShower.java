package com.lorsalor.util;

import androidx.fragment.app.FragmentManager;

import com.lorsalor.usb.camera.AbsMainActivity;

import java.util.ArrayList;

import app.media.DialogHolder;

/**
 * Shows dialogs that were queued while no activity was resumed. The activity is set in onResume
 * and cleared in onPause, both under this object's lock.
 */
public final class DialogFragmentShower implements Runnable {
    public AbsMainActivity activity;
    public final ArrayList<DialogHolder> pending = new ArrayList<>();

    @Override
    public final synchronized void run() {
        AbsMainActivity activity = this.activity;
        // Without a resumed activity the dialogs stay queued for the next run.
        if (activity == null) {
            return;
        }
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        for (DialogHolder holder : pending) {
            holder.dialogFragment.show(fragmentManager, holder.fragTag);
        }
        pending.clear();
    }
}
