/*
 * Applies window insets to the main activity's layout. The system bar insets go to the toolbar,
 * the snack frame and the video controls list, each with its own mask for ViewInsetsUtil. When a
 * display cutout is reported, its right inset becomes the controls list's right padding and all
 * four cutout insets are stored on the activity; with no cutout the stored insets are null. The
 * activity then re-runs showControls with the current system UI visibility, and the insets are
 * returned unconsumed.
 */
package com.lorsalor.usb.camera;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import views.ViewInsetsUtil;

public final class WindowInsetsApplier implements View.OnApplyWindowInsetsListener {
    public final AbsMainActivity activity;

    public WindowInsetsApplier(AbsMainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        Insets cutoutInsets = null;
        WindowInsetsCompat insets = WindowInsetsCompat.toWindowInsetsCompat(windowInsets);
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        AbsMainActivity absMainActivity = this.activity;
        Toolbar toolbar = absMainActivity.toolbar;
        if (toolbar != null) {
            ViewInsetsUtil.applyInsets(toolbar, 7, systemBars);
            FrameLayout frameLayout = activity.snackFrame;
            if (frameLayout != null) {
                ViewInsetsUtil.applyInsets(frameLayout, 11, systemBars);
                RecyclerView recyclerView = activity.videoControls;
                if (recyclerView != null) {
                    ViewInsetsUtil.applyInsets(recyclerView, 2, systemBars);
                    DisplayCutoutCompat cutout = insets.getDisplayCutout();
                    if (cutout != null) {
                        RecyclerView recyclerView2 = activity.videoControls;
                        if (recyclerView2 != null) {
                            // Cutout insets are read only on Android P or later and count as 0
                            // below it.
                            recyclerView2.setPadding(0, 0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? cutout.getSafeInsetRight() : 0, 0);
                            int i = Build.VERSION.SDK_INT;
                            cutoutInsets = Insets.of(i >= Build.VERSION_CODES.P ? cutout.getSafeInsetLeft() : 0, i >= Build.VERSION_CODES.P ? cutout.getSafeInsetTop() : 0, i >= Build.VERSION_CODES.P ? cutout.getSafeInsetRight() : 0, i >= Build.VERSION_CODES.P ? cutout.getSafeInsetBottom() : 0);
                        } else {
                            // throw null raises a NullPointerException, so any of these views
                            // being null makes the listener fail this way.
                            throw null;
                        }
                    }
                    absMainActivity.cutoutInsets = cutoutInsets;
                    // showControls runs after cutoutInsets is stored, so it sees the new value.
                    absMainActivity.showControls(absMainActivity.isSystemUiVisible());
                    return windowInsets;
                } else {
                    throw null;
                }
            } else {
                throw null;
            }
        } else {
            throw null;
        }
    }
}
