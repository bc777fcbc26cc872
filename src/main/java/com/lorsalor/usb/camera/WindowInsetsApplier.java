package com.lorsalor.usb.camera;

import P.u0_2;
import P.x0_2;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

public final class WindowInsetsApplier implements View.OnApplyWindowInsetsListener {
    public final AbsMainActivity activity;

    public WindowInsetsApplier(AbsMainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        H.c_2 cutoutInsets = null;
        // The toolbar, snack frame and control list must all be bound; a null one ends in an
        // exception instead of applied insets.
        u0_2 insetsImpl = x0_2.g(null, windowInsets).a;
        H.c_2 cVar = insetsImpl.f(7);
        AbsMainActivity absMainActivity = this.activity;
        Toolbar toolbar = absMainActivity.toolbar;
        if (toolbar != null) {
            j4.b_2.w(toolbar, 7, cVar);
            FrameLayout frameLayout = activity.snackFrame;
            if (frameLayout != null) {
                j4.b_2.w(frameLayout, 11, cVar);
                RecyclerView recyclerView = activity.videoControls;
                if (recyclerView != null) {
                    j4.b_2.w(recyclerView, 2, cVar);
                    P.i_2 iVar = insetsImpl.e();
                    if (iVar != null) {
                        RecyclerView recyclerView2 = activity.videoControls;
                        if (recyclerView2 != null) {
                            // These values are read only on API 28 and later; older versions get
                            // zero padding and zero insets.
                            recyclerView2.setPadding(0, 0, Build.VERSION.SDK_INT >= 28 ? P.h_2.e(iVar.a) : 0, 0);
                            int i = Build.VERSION.SDK_INT;
                            cutoutInsets = H.c_2.b(i >= 28 ? P.h_2.d(iVar.a) : 0, i >= 28 ? P.h_2.f(iVar.a) : 0, i >= 28 ? P.h_2.e(iVar.a) : 0, i >= 28 ? P.h_2.c(iVar.a) : 0);
                        } else {
                            P3.h_2.g("mVideoControls");
                            throw null;
                        }
                    }
                    // Left null when no such insets are reported.
                    absMainActivity.videoControlsAnimListener = cutoutInsets;
                    absMainActivity.showControls(absMainActivity.isSystemUiVisible());
                    return windowInsets;
                } else {
                    P3.h_2.g("mVideoControls");
                    throw null;
                }
            } else {
                P3.h_2.g("mSnack");
                throw null;
            }
        } else {
            P3.h_2.g("mToolbar");
            throw null;
        }
    }
}
