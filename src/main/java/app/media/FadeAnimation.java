/*
 * Slides a view horizontally over the platform's medium animation time. When fadeIn is true, the
 * view moves from one view width to the right back to its place. Otherwise it moves from its place
 * to one width to the right and is then hidden.
 */
package app.media;

import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class FadeAnimation extends Animation {

    public final View view;
    public final boolean fadeIn;

    public FadeAnimation(View view, boolean fadeIn) {
        super();
        this.view = view;
        this.fadeIn = fadeIn;
        setDuration(view.getResources().getInteger(android.R.integer.config_mediumAnimTime));
    }

    @Override
    public final void applyTransformation(float f, Transformation transformation) {
        // f runs from 0 to 1; for example, with width 200 and f of 0.25, the offset is 150 when
        // fadeIn and 50 otherwise.
        float f2 = fadeIn ? 1.0f - f : f;
        View view = this.view;
        float width = view.getWidth() * f2;
        if (transformation != null) {
            Matrix matrix = transformation.getMatrix();
            if (matrix != null) {
                matrix.setTranslate(width, 0.0f);
            }
        }
        // Only on the final frame of an outgoing run is a still-visible view set to GONE; 0 is
        // View.VISIBLE.
        if (f == 1.0f && !fadeIn && view.getVisibility() == 0) {
            view.setVisibility(View.GONE);
        }
    }
}
