/*
 * Copies chosen sides of an Insets value into a view's margins and sets the layout params back so
 * the view is laid out again.
 */
package views;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;

/**
 * Moves a view clear of system bars or a display cutout through its margins.
 */
public final class ViewInsetsUtil {
    private ViewInsetsUtil() {
    }

    /**
     * Applies the insets to the sides selected in the mask: 1 left, 2 right, 4 top, 8 bottom. The
     * other margins are left as they are.
     */
    public static void applyInsets(View view, int sides, Insets insets) {
        // The view's layout params must be MarginLayoutParams; any other kind makes this cast
        // throw ClassCastException.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // For sides 5 (1 | 4), only the left and top margins change.
        if ((sides & 1) != 0) {
            params.leftMargin = insets.left;
        }
        if ((sides & 2) != 0) {
            params.rightMargin = insets.right;
        }
        if ((sides & 4) != 0) {
            params.topMargin = insets.top;
        }
        if ((sides & 8) != 0) {
            params.bottomMargin = insets.bottom;
        }
        // Setting the params again requests a layout with the new margins.
        view.setLayoutParams(params);
    }
}
