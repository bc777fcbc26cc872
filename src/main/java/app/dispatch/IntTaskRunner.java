package app.dispatch;

import android.view.View;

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
            case 1:
                Integer obj = intValue;
                ((Predicate) target).test(obj);
                break;
        }
    }
}
