/*
 * Applies observed values to the activity's screen, with one instance per kind of value: the kind
 * passed at construction selects the branch of invoke and how its untyped value is cast. Kind 0
 * takes the stream image size, kind 1 the camera session, kind 2 the audio stream, kind 3 only
 * refreshes the audio icon, and every other kind takes an integer recording state. Each branch
 * reads and writes views, menu items and flags held on the activity, and every path returns Unit.
 */
package com.lorsalor.usb.camera;

import android.graphics.Point;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lorsalor.usb.desc.video.FormatDesc;

import usb.descriptor.ContainerDesc;
import usb.descriptor.InterfaceDesc;
import usb.descriptor.UsbFunction;
import uvc.VideoControlInterface;

import java.util.Collections;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ActivityStateCallback implements Function1<Object, Unit> {
   public final AbsMainActivity activity;
   /**
    * Fixed for the life of the instance, so one callback only ever handles one kind of value.
    */
   public final int kind;

   public ActivityStateCallback(AbsMainActivity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final Unit invoke(Object value) {
      Unit unit = Unit.INSTANCE;
      switch (this.kind) {
         case 0: {
            Point imageSize = (Point) value;
            // Controls start as INVISIBLE (4) and become VISIBLE (0) only once an image size
            // arrives.
            int controlsVisibility = 4;
            // A null size clears the surface and lets the screen turn off again.
            if (imageSize == null) {
               activity.surfaceView.setImageSize(null);
               // FLAG_KEEP_SCREEN_ON
               activity.getWindow().clearFlags(128);
            } else {
               // While frames are shown the window keeps the screen on, and the controls are
               // revealed after showOnlyFrame(null).
               activity.getWindow().addFlags(128);
               activity.surfaceView.setImageSize(imageSize);
               activity.showOnlyFrame(null);
               controlsVisibility = 0;
            }

            View controls = activity.controls;
            controls.setVisibility(controlsVisibility);
            // System UI is hidden while an image is shown and restored when there is none.
            boolean systemUiVisible;
            if (imageSize != null) {
               systemUiVisible = false;
            } else {
               systemUiVisible = true;
            }

            activity.setSystemUiVisible(systemUiVisible);
            // Forces the options menu to be rebuilt against the new state.
            activity.invalidateOptionsMenu();
            return unit;
         }
         case 1: {
            CameraSession session = (CameraSession) value;
            // A null session clears the control list and removes any open capture settings
            // fragment, after either closing the activity or updating its frame.
            if (session == null) {
               // The activity closes only if adShown is already set and the closeOnDisconnect
               // preference, false by default, is on.
               if (activity.adShown && PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("closeOnDisconnect", false)) {
                  activity.finish();
               } else {
                  activity.updateFrameVisibility();
               }

               ControlAdapter adapter = activity.videoControlsAdapter;
               adapter.items.clear();
               adapter.notifyDataSetChanged();
               // Looked up by its tag; if it is absent nothing is committed.
               FragmentManager fragmentManager = activity.getSupportFragmentManager();
               Fragment captureSettings = fragmentManager.findFragmentByTag("CaptureSettings");
               if (captureSettings != null) {
                  FragmentTransaction transaction = fragmentManager.beginTransaction();
                  transaction.remove(captureSettings);
                  transaction.commit();
               }
            } else {
               // The null branch does not clear this flag, so the menu items below stay visible
               // after a disconnect.
               activity.adShown = true;
               activity.invalidateOptionsMenu();
               // A session that is not running gets a stream started with the default format; if
               // there is none, each stream interface's descriptors are logged to Crashlytics and
               // an error is shown instead.
               if (!session.running) {
                  VideoStreamConnection videoConnection = session.stream;
                  UsbFunction function = (VideoControlInterface) videoConnection.interfaces;
                  FormatDesc formatDesc = activity.getStreamHelper().getDefaultFormatDesc(videoConnection);
                  if (formatDesc != null) {
                     activity.getStreamHelper().startStream(activity, formatDesc, null, 0, session.device);
                  } else {
                     Iterator iterator = function.streamInterfaces.iterator();

                     while (iterator.hasNext()) {
                        ContainerDesc streamInterface = (InterfaceDesc) iterator.next();
                        FirebaseCrashlytics.getInstance().log("Stream: " + Collections.unmodifiableList(streamInterface.children));
                     }

                     activity.getViewModel().showError(R.string.error_no_video_format, null);
                  }
               }
            }

            // Either menu item may be null, in which case it is skipped.
            MenuItem captureSettingsItem = activity.captureSettingsItem;
            if (captureSettingsItem != null) {
               captureSettingsItem.setVisible(activity.adShown);
            }

            MenuItem videoControlsItem = activity.videoControlsItem;
            if (videoControlsItem != null) {
               videoControlsItem.setVisible(activity.adShown);
            }
            return unit;
         }
         case 2: {
            UvcStream audioConnection = (UvcStream) value;
            // The button is shown only when an audio stream exists and audioMode is not
            // Integer.MIN_VALUE; every other case sets it GONE (8).
            if (audioConnection != null) {
               if (activity.getViewModel().audioMode != Integer.MIN_VALUE) {
                  activity.updateAudioIcon();
                  View audioButton = activity.audioButton;
                  audioButton.setVisibility(0);
                  return unit;
               }
            }

            View audioButton = activity.audioButton;
            audioButton.setVisibility(8);
            return unit;
         }
         // Leaves the audio button's visibility as it is.
         case 3:
            activity.updateAudioIcon();
            return unit;
         default: {
            // States 1 and 3, 2 and 6, and 0, 4 and 5 each share a record icon; null or any other
            // state returns without touching either button.
            Integer state = (Integer) value;
            // The pause icon keeps this default for states 0, 1, 3, 4 and 5; e.g. state 6 puts the
            // icon of states 2 and 6 on the record button and the icon of states 0, 4 and 5 on the
            // pause button.
            int pauseIcon = 2131230916;
            int recordIcon;
            if (state != null && (state == 1 || state == 3)) {
               recordIcon = 2131230916;
            } else if (state != null && (state == 2 || state == 6)) {
               recordIcon = 2131230935;
            } else if (state != null && (state == 0 || state == 4 || state == 5)) {
               recordIcon = 2131230934;
            } else {
               return unit;
            }

            ImageView recordButton = activity.recordButton;
            recordButton.setImageResource(recordIcon);
            if (state == 2) {
               pauseIcon = 2131230933;
            } else if (state == 6) {
               pauseIcon = 2131230934;
            }

            Mp4Recorder connection = activity.getViewModel().recorder;
            // Pause is offered only when the recorder's video track is a VideoRecorder and the
            // state is 1, 2 or 6; state 3 with a recorder hides it.
            boolean showPause = connection != null
                    && connection.videoTrack instanceof VideoRecorder
                    && (state == 1 || state == 2 || state == 6);

            Boolean showPauseTag = showPause;
            ImageView pauseButton = activity.pauseButton;
            // The Boolean tag holds the last shown or hidden choice, so the slide runs only when
            // that choice flips; a null tag equals neither value, so the first call always
            // animates.
            if (!showPauseTag.equals(pauseButton.getTag())) {
               if (showPause) {
                  ImageView slidingPause = activity.pauseButton;
                  // Starts one full height below its place so it slides up into view.
                  slidingPause.setTranslationY(slidingPause.getMeasuredHeight());
                  activity.pauseButton.setVisibility(0);
                  activity.pauseButton.animate().translationY(0.0F);
                  activity.pauseButton.setTag(Boolean.TRUE);
               } else {
                  ViewPropertyAnimator animator = activity.pauseButton.animate();
                  // After sliding down by its height, the end action runs an AbsMainActivityTask
                  // with kind 0.
                  animator.translationY(activity.pauseButton.getMeasuredHeight()).withEndAction(new AbsMainActivityTask(activity, 0));
                  activity.pauseButton.setTag(Boolean.FALSE);
               }
            }

            // Set on each call, even when the button's visibility did not change.
            activity.pauseButton.setImageResource(pauseIcon);
            return unit;
         }
      }
   }
}
