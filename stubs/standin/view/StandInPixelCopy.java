package standin.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.PixelCopy;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPixelCopy;

/**
 * Stand-in for the platform's PixelCopy of a Surface (a Robolectric shadow): the copy of a
 * SurfaceView's surface (StandInSurfaceView) is its last frame, scaled into the bitmap; a surface
 * with no frame gives ERROR_SOURCE_NO_DATA. The listener is called on the handler. Other copies
 * are Robolectric's.
 */
@Implements(PixelCopy.class)
public class StandInPixelCopy extends ShadowPixelCopy {
    @Implementation
    protected static void request(Surface source, Rect srcRect, Bitmap dest,
            PixelCopy.OnPixelCopyFinishedListener listener, Handler listenerThread) {
        Bitmap frame = StandInSurfaceView.lastFrameOf(source);
        // The platform's PixelCopy throws for a recycled or immutable dest; this code never checks
        // dest.
        if (frame != null) {
            new Canvas(dest).drawBitmap(frame, srcRect, new Rect(0, 0, dest.getWidth(), dest.getHeight()),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        int result = frame != null ? PixelCopy.SUCCESS : PixelCopy.ERROR_SOURCE_NO_DATA;
        listenerThread.post(() -> listener.onPixelCopyFinished(result));
    }
}
