/*
 * Adapts a Runnable to the Choreographer frame callback, running it on each delivered frame and
 * ignoring the frame time.
 */
package ui.frame;

import android.view.Choreographer;

public final class FrameRunner implements Choreographer.FrameCallback {
   public final Runnable runnable;

   public FrameRunner(Runnable runnable) {
      this.runnable = runnable;
   }

   @Override
   public final void doFrame(long frameTimeNanos) {
      this.runnable.run();
   }
}
