package com.lorsalor.usb.camera;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

/**
 * SurfaceView that resizes itself to the image's aspect ratio inside the space offered.
 */
public class ScalingSurfaceView extends SurfaceView {
    public Point imageSize;

    public ScalingSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no image size, normal measuring applies.
        if (imageSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Fit the image size in the parent view, then shrink it to match aspect ratio of the image.
            float imageAspect = imageSize.x / (float) imageSize.y;
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            float screenAspect = width / (float)  height;
            // Example: image 1920x1080 (1.78) in 1000x1000 (1.0) keeps width 1000 and sets height
            // to 1000/1920*1080 = 562. Only the spec sizes are used, whatever the spec mode.
            if (imageAspect >= screenAspect) {
                // Scale the height will make the image match the screen width
                height = (int) (width / (float)  imageSize.x * imageSize.y);
            } else {
                // Scale the width will make the image match the screen height
                width = (int) (height / (float) imageSize.y * imageSize.x);
            }
            setMeasuredDimension(width, height);
        }
    }

    public void setImageSize(Point imageSize) {
        if (imageSize == null) {
            if (this.imageSize != null) {
                this.imageSize = null;
                // INVISIBLE keeps the view's layout space; requestLayout is not called here.
                setVisibility(View.INVISIBLE);
            }
        } else {
            setVisibility(View.VISIBLE);
            // A new layout is requested only when the size actually changes.
            if (this.imageSize == null) {
                this.imageSize = imageSize;
                requestLayout();
            } else if (!imageSize.equals(this.imageSize)) {
                this.imageSize = imageSize;
                requestLayout();
            }
        }
    }
}
