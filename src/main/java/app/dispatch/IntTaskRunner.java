package app.dispatch;

import android.view.View;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.lorsalor.usb.camera.Predicate;

// Runs one of several small tasks, chosen by kind, that take an int value.
public final class IntTaskRunner implements Runnable {
    public final int kind;
    public final Object target;
    public final int intValue;

    /**
     * Parameter order is intValue, kind, target, which differs from the field order.
     */
    public IntTaskRunner(int intValue, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.intValue = intValue;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((Target) target).onTypefaceFailed(intValue);
                break;
            case 1:
                Integer obj = intValue;
                ((Predicate) target).test(obj);
                break;
            default:
                SideSheetBehavior sideSheetBehavior = (SideSheetBehavior) target;
                View view = (View) sideSheetBehavior.p.get();
                // Nothing is done when p.get() returns null.
                if (view != null) {
                    sideSheetBehavior.t(view, intValue, false);
                }
                break;
        }
    }
}
