/*
 * Defers one of four unrelated tasks until some thread runs it: the constructor only stores kind
 * and target, and run() casts target to the type its kind expects and calls into it. Kind 8 is the
 * whole body of the recorder's worker thread, so that run() returns only when recording ends. Any
 * kind not listed does nothing.
 */
package app.tasks;

import com.lorsalor.usb.camera.ItemSelectedListener;
import com.lorsalor.usb.camera.UsbStreamController;
import com.lorsalor.usb.camera.UvcStream;
import com.lorsalor.usb.camera.Mp4Recorder;
import com.lorsalor.usb.camera.VideoSettingsDialog;

import app.usb.stream.AbstractVideoStream;
import urb.UrbHandler;

/**
 * Runs one of several tasks on a target, chosen by kind:
 * 5 opens the audio function (claims its interfaces), 6 attaches the spinner listeners of the
 * video settings dialog, 7 queues a clip on the video stream, 8 is the recorder's mux worker.
 */
public final class PostAction implements Runnable {
    /**
     * Picks the branch in run(); target must have the matching type, or the cast there throws
     * ClassCastException.
     */
    public final int kind;
    public final Object target;

    public PostAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 5: {
                UvcStream audio = (UvcStream) target;
                if (audio.claimInterfaces()) {
                    // streaming is set only after a successful claim, so a failed claim leaves the
                    // stream off.
                    audio.streaming = true;
                }
                break;
            }
            case 6: {
                // Posted after the preset selections, so they do not cascade into the lists.
                VideoSettingsDialog dialog = (VideoSettingsDialog) target;
                dialog.codec.setOnItemSelectedListener(new ItemSelectedListener(dialog, 0));
                dialog.resolution.setOnItemSelectedListener(new ItemSelectedListener(dialog, 1));
                break;
            }
            case 7: {
                UrbHandler handler = ((UsbStreamController) target).streamSession;
                // instanceof also skips a null session, so with no session nothing happens.
                if (handler instanceof AbstractVideoStream) {
                    ((AbstractVideoStream) handler).sendMessage();
                }
                break;
            }
            case 8:
                ((Mp4Recorder) target).writeFrames();
                break;
        }
    }
}
