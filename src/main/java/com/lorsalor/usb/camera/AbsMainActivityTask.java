/*
 * Carries the activity and a kind; nothing happens until run() is called.
 */
package com.lorsalor.usb.camera;

import android.view.View;
import android.widget.Toast;

/**
 * Runs on the UI thread. A nonzero kind shows a long toast. Kind 0 hides the pause button.
 */
public final class AbsMainActivityTask implements Runnable {
   public final AbsMainActivity activity;
   public final int kind;

   public AbsMainActivityTask(AbsMainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void run() {
      if (kind != 0) {
         // Every nonzero kind shows the same message; the last argument 1 is Toast.LENGTH_LONG.
         Toast.makeText(activity.getApplicationContext(), 2131886216, 1).show();
      } else {
         // Used as the end action of the pause slide-out, so GONE (8) applies only after the
         // animation ends.
         View pause = activity.pauseButton;
         pause.setVisibility(8);
      }
   }
}
