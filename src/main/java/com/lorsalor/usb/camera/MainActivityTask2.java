package com.lorsalor.usb.camera;

import android.view.View;
import android.widget.Toast;

/**
 * Runs on the UI thread. A nonzero kind shows a long toast. Kind 0 hides the pause button.
 */
public final class MainActivityTask2 implements Runnable {
   public final AbsMainActivity activity0;
   public final int kind1;

   public MainActivityTask2(AbsMainActivity activity, int kind) {
      this.kind1 = kind;
      this.activity0 = activity;
   }

   @Override
   public final void run() {
      int kind = this.kind1;
      AbsMainActivity activity = this.activity0;
      if (kind != 0) {
         Toast.makeText(activity.getApplicationContext(), 2131886216, 1).show();
      } else {
         // Used as the end action of the pause slide-out, so GONE (8) applies only after the
         // animation ends.
         View pause = activity.pauseButton;
         pause.setVisibility(8);
      }
   }
}
