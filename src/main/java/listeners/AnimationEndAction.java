package listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.lorsalor.usb.camera.AbsMainActivity;

/**
 * End action of the controls fade-out (kind 3): once the fade ends, the faded controls become
 * INVISIBLE, which showControls checks before fading them in again.
 */
public final class AnimationEndAction extends AnimatorListenerAdapter {
    public final int kind;
    public final AbsMainActivity activity;

    public AnimationEndAction(int kind, AbsMainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        activity.controls.setVisibility(View.INVISIBLE);
    }
}
